/*
 * Supplies the per-index row content for a lazy list of shopping items. Each call fetches the item
 * at the index and resolves its creator and completer names. It keeps the toggle, click and photo
 * handlers across recompositions through remember, and draws the row with ShoppingListItem using
 * an animateItem modifier taken from the item scope.
 */
package com.quaderia.pokupki.ui.purchases

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.ui.components.ShoppingListItem

internal class PurchasesItemContent(
    private val items: List<ShoppingItem>,
    private val resolveCompletedBy: (ShoppingItem) -> Pair<String, String>,
    private val uiState: State<PurchasesUiState>,
    private val onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    private val context: Context,
    private val viewModel: PurchasesViewModel,
    private val onNavigateToEdit: (Long) -> Unit,
    private val activePhotoViewPath: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if index is outside items, so the list must be declared with items.size
        // entries.
        val item = items[index]
        val (createdByName, completedByName) = resolveCompletedBy(item)
        val modifier =
            with(scope) {
                Modifier
                    .animateItem()
            }
        // Callbacks are remembered so the row can skip recomposition while its inputs stay the same.
        val onToggleChecked =
            remember(uiState, onShowSnackbar, context, viewModel, item) {
                // The State holder is passed and keyed instead of its current value, so a change
                // in the UI state value alone does not rebuild this handler.
                ToggleCheckedHandler(
                    viewModel = viewModel,
                    item = item,
                    uiState = uiState,
                    context = context,
                    onShowSnackbar = onShowSnackbar,
                )
            }
        val onItemClick =
            remember(uiState, onNavigateToEdit, item, onShowSnackbar) {
                ItemClickAction(
                    onNavigateToEdit = onNavigateToEdit,
                    item = item,
                    uiState = uiState,
                    onShowSnackbar = onShowSnackbar,
                )
            }
        // This is remembered without keys, so the handler created the first time this slot is
        // composed stays in use.
        val onPhotoClick = remember { PhotoPathHandler(activePhotoViewPath) }

        ShoppingListItem(
            item,
            onToggleChecked,
            onItemClick,
            modifier,
            onPhotoClick,
            createdByName,
            completedByName,
        )
    }
}
