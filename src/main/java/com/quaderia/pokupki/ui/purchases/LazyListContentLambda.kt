package com.quaderia.pokupki.ui.purchases

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Bundles the screen's state holders and callbacks, then forwards them unchanged, with the scope
 * last, to purchasesLazyContent. Passing State objects rather than values keeps each rebuild
 * current.
 */
private class LazyListContentLambda internal constructor(
    private val `$uiState`: State<PurchasesUiState>,
    private val `$onNavigateToEdit`: (Long) -> Unit,
    private val `$onShowSnackbar`: (String, String?, (() -> Unit)?) -> Unit,
    private val `$context`: Context,
    private val `$viewModel`: PurchasesViewModel,
    private val `$onPhotoSelected`: (String) -> Unit,
    private val `$activePhotoViewPath`: MutableState<String?>,
    private val `$photoViewVisible`: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
  override operator fun invoke(scope: LazyListScope) = purchasesLazyContent(
      `$uiState`, `$onNavigateToEdit`, `$onShowSnackbar`, `$context`, `$viewModel`,
      `$onPhotoSelected`, `$activePhotoViewPath`, `$photoViewVisible`, scope
  )
}
