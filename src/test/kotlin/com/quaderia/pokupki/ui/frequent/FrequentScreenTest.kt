/*
 * Tests the frequent-items screen, which offers items bought in earlier lists for adding to the
 * active list. setUp seeds an old list with kefir at quantity 2 and bread at 1, makes a fresh list
 * active through settings, and mounts the screen with a snackbar callback that records message,
 * label and action. Item and list names carry a random tag so they differ from anything else in
 * the repository. The tests press the screen's buttons and then read quantities in the active list
 * through findActiveItemInList, waiting with a poll that idles the main looper.
 */
package com.quaderia.pokupki.ui.frequent

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.theme.PokupkiTheme
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FrequentScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    private val repo get() = app.shoppingRepository
    /**
     * Six characters of a random UUID, added to every name below.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    private val kefir = "Кефир $tag"
    private val bread = "Хлеб $tag"
    /**
     * The action is kept along with the message and label, so a test can call the undo itself.
     */
    private val snackbars = mutableListOf<Triple<String, String?, (() -> Unit)?>>()
    /**
     * Stays 0 until setUp saves the active list.
     */
    private var activeListId = 0L

    /** Two items bought in an old list; a fresh list is the active one. */
    @Before
    fun setUp() = runBlocking {
        val oldList = repo.saveShoppingList(ShoppingList(title = "Старый $tag"))
        repo.saveItem(ShoppingItem(listId = oldList, name = kefir, quantity = 2))
        repo.saveItem(ShoppingItem(listId = oldList, name = bread))
        activeListId = repo.saveShoppingList(ShoppingList(title = "Дача $tag"))
        // The screen adds to the list stored as active and names it in its header.
        app.settingsRepository.setActiveListId(activeListId)
        compose.setContent {
            PokupkiTheme {
                FrequentScreen(viewModel(factory = FrequentViewModel.provideFactory())) { message, label, action ->
                    snackbars += Triple(message, label, action)
                }
            }
        }
    }

    /** The view model's coroutines resume on the main looper, which waitUntil alone does not run. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * performScrollToNode throws until the item is in the list; runCatching turns that into a
     * retry.
     */
    private fun showItem(name: String) = waitFor {
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(name)) }.isSuccess
    }

    /**
     * Null when the active list has no item of that name.
     */
    private fun quantityInActiveList(name: String) = runBlocking { repo.findActiveItemInList(activeListId, name)?.quantity }

    @Test
    fun itemsBoughtEarlierAreAddedToTheActiveListOneOrAll() {
        showItem(kefir)
        compose.onNodeWithText("Добавляются в «Дача $tag»").assertExists()
        compose.onNodeWithContentDescription("Добавить «$kefir» в список").performClick()
        // Adding one item copies its quantity of 2 from the old list.
        waitFor { quantityInActiveList(kefir) == 2 }
        waitFor { snackbars.isNotEmpty() }
        assertEquals("«$kefir» добавлен в «Дача $tag»", snackbars.last().first)

        // Adds both items: bread arrives with quantity 1 and kefir is added a second time.
        compose.onNodeWithText("Добавить все").performClick()
        waitFor { quantityInActiveList(bread) == 1 }
        // Adding again to the list that already holds it raises the quantity instead.
        assertEquals(4, quantityInActiveList(kefir))
    }

    @Test
    fun removedItemComesBackOnUndo() {
        showItem(bread)
        compose.onNodeWithContentDescription("Убрать «$bread» из частых").performClick()
        waitFor { snackbars.isNotEmpty() }
        val (message, label, undo) = snackbars.last()
        assertEquals("«$bread» убран из частых" to "Отмена", message to label)
        // The item leaves the screen before the undo is called.
        waitFor { compose.onAllNodes(hasText(bread)).fetchSemanticsNodes().isEmpty() }

        // The recorded undo action is invoked directly, and the item must then be shown again.
        undo!!.invoke()
        showItem(bread)
    }
}
