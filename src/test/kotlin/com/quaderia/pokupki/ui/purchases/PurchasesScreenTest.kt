/*
 * Tests the purchases page against local repositories only; no backend rule is used. Every test
 * instance makes a random six-character tag and appends it to its item and list names. Rows from
 * other tests in the same app data then never match this test's text. Helpers read repository
 * flows with first() under runBlocking. ungroup runs after each test and turns category grouping
 * back off, since that setting persists.
 */
package com.quaderia.pokupki.ui.purchases

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.offMain
import com.quaderia.pokupki.ui.awaitGone
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.type
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchasesScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    private val repo get() = app.shoppingRepository
    /**
     * The first six characters of a random UUID string, shared by every name in one test.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    private val milk = "Молоко $tag"
    private val bread = "Хлеб $tag"
    private val plaster = "Пластырь $tag"
    private val snackbars = mutableListOf<Snack>()

    @After
    fun ungroup() = compose.offMain { app.settingsRepository.setGroupByCategory(false) }

    /** A fresh active list holding [items]; returns its id. */
    private fun activeList(vararg items: ShoppingItem): Long = runBlocking {
        val id = repo.saveShoppingList(ShoppingList(title = "Магазин $tag"))
        // copy replaces each item's listId with the new list's id, whatever the caller set.
        items.forEach { repo.saveItem(it.copy(listId = id)) }
        app.settingsRepository.setActiveListId(id)
        id
    }

    private fun items(listId: Long) = runBlocking { repo.getShoppingItemsByList(listId).first() }
    /**
     * Returns null when no list, or more than one list, has this title.
     */
    private fun list(title: String) = runBlocking { repo.shoppingLists.first().singleOrNull { it.title == title } }
    /**
     * first throws NoSuchElementException if no category has this name.
     */
    private fun categoryId(name: String) = runBlocking { repo.categories.first().first { it.name == name }.id }
    /**
     * Only dialog nodes match, since the same text can also appear on the page behind the dialog.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))


    /** The row [text] of the list, scrolled to. */
    private fun show(text: String) {
        // The only scrollable node with a vertical range is the item list. Scrolling to the row
        // makes sure it is composed before it is used.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text))
    }

    /** The category chip [name], scrolled to in the chip row. */
    private fun chip(name: String) {
        // The other horizontal row holds the date shortcuts.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and !hasAnyDescendant(hasText("Выходные")))
            .performScrollToNode(hasText(name))
        // The click comes after scrolling, because a chip outside the viewport may not be
        // composed.
        compose.onNodeWithText(name).performClick()
    }

    private fun createList(title: String) {
        compose.onNodeWithContentDescription("Выбрать список").performClick()
        compose.onNodeWithText("Новый список").performClick()
        compose.type("Название", title)
        compose.onNodeWithText("Сохранить").performClick()
        // Waits for each list's own creation snackbar, so the second list is created only after
        // the first one exists.
        compose.await { snackbars.any { it.message == "Список «$title» создан" } }
    }

    @Test
    fun listsAreCreatedSwitchedRenamedDatedAndDeleted() {
        compose.showPurchases(snackbars)
        createList("Дача $tag")
        createList("Город $tag")
        val dacha = list("Дача $tag")!!
        // The list created last becomes the active one.
        compose.await { runBlocking { app.settingsRepository.settings.first().activeListId } == list("Город $tag")!!.id }

        // Picked in the sheet, the list becomes the active one, kept in the settings.
        compose.onNodeWithContentDescription("Выбрать список").performClick()
        compose.onNodeWithText("Дача $tag").performClick()
        compose.await { runBlocking { app.settingsRepository.settings.first().activeListId } == dacha.id }

        compose.onNodeWithContentDescription("Изменить «Дача $tag»").performClick()
        compose.type("Название", "Дача у озера $tag")
        inDialog("Завтра").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitText("Дача у озера $tag")
        // The "Завтра" shortcut stores today plus one day as the list's date.
        assertEquals(LocalDate.now().plusDays(1), runBlocking { repo.getListById(dacha.id) }!!.date)
        // substring matching is needed because the label adds the date in parentheses.
        compose.awaitText("Завтра (", substring = true)

        // This button edits the active list, unlike the per-list "Изменить «…»" button in the
        // sheet.
        compose.onNodeWithContentDescription("Изменить список").performClick()
        inDialog("Удалить").performClick()
        // The confirmation opens over the edit dialog.
        compose.onNodeWithText("Удалить список?").assertExists()
        // Once the confirmation is open, both dialogs hold an "Удалить" node, and onLast picks the
        // confirmation's.
        compose.onAllNodes(hasText("Удалить") and hasAnyAncestor(isDialog())).onLast().performClick()
        compose.await { runBlocking { repo.getListById(dacha.id) } == null }
        compose.await { snackbars.any { it.message == "Список удалён" } }
        compose.awaitGone("Дача у озера $tag")
    }

    @Test
    fun aCheckedItemIsUncheckedOnUndoAndADeletedOneComesBack() {
        val listId = activeList(ShoppingItem(name = milk), ShoppingItem(name = bread))
        compose.showPurchases(snackbars)
        compose.awaitText(milk)

        compose.onNodeWithContentDescription("Отметить «$milk»").performClick()
        compose.await { items(listId).single { it.name == milk }.isCompleted }
        // The counter reads completed out of total: 1 of 2 once milk is checked.
        compose.awaitText("Выполнено 1 из 2")
        val checked = snackbars.last()
        assertEquals("Товар отмечен" to "Отмена", checked.message to checked.label)
        // Runs the snackbar's undo as if its button were tapped.
        checked.action!!.invoke()
        compose.await { !items(listId).single { it.name == milk }.isCompleted }
        compose.awaitGone("Выполнено 1 из 2")

        // A swipe to the left asks first, then deletes with an undo.
        compose.onNodeWithText(bread).performTouchInput { swipeLeft() }
        compose.awaitText("Удалить товар?")
        inDialog("Удалить").performClick()
        compose.await { items(listId).none { it.name == bread } }
        compose.awaitGone(bread)
        val deleted = snackbars.last()
        assertEquals("«$bread» удален" to "Отмена", deleted.message to deleted.label)
        deleted.action!!.invoke()
        compose.awaitText(bread)
        // Exactly one bread item proves the undo restored it once, without a duplicate.
        assertEquals(1, items(listId).count { it.name == bread })
    }

    @Test
    fun completedItemsAreDeletedTogether() {
        val listId = activeList(
            ShoppingItem(name = milk, isCompleted = true),
            ShoppingItem(name = bread, isCompleted = true),
            ShoppingItem(name = plaster)
        )
        compose.showPurchases(snackbars)
        compose.awaitText("Выполнено 2 из 3")
        compose.onNodeWithText("Удалить выполненные").performClick()
        inDialog("Удалить").performClick()
        // Only the unchecked plaster is left, in a list of exactly one name.
        compose.await { items(listId).map { it.name } == listOf(plaster) }
        compose.awaitGone("Выполнено 2 из 3")
        compose.onNodeWithText(milk).assertDoesNotExist()
    }

    @Test
    fun itemsAreGroupedByCategoryAndFilteredByCategoryAndSearch() {
        activeList(
            ShoppingItem(name = milk, categoryId = categoryId("Продукты")),
            ShoppingItem(name = bread, categoryId = categoryId("Продукты")),
            ShoppingItem(name = plaster, categoryId = categoryId("Аптека"))
        )
        // Set before composing, so the first frame is already grouped. Group headers are shown in
        // upper case.
        runBlocking { app.settingsRepository.setGroupByCategory(true) }
        compose.showPurchases(snackbars)
        compose.awaitText("ПРОДУКТЫ")
        // The pharmacy header sits below the products group and must be scrolled into view.
        show("АПТЕКА")

        chip("Аптека")
        compose.awaitGone(milk)
        compose.onNodeWithText(plaster).assertExists()
        compose.onNodeWithText("ПРОДУКТЫ").assertDoesNotExist()

        // The "Все" chip removes the category filter before the text search.
        chip("Все")
        // The field is found by its placeholder. The lowercase query still matches "Молоко", so
        // the search ignores case.
        compose.type("Поиск по списку покупок…", "молоко")
        compose.awaitGone(bread)
        compose.onNodeWithText(milk).assertExists()
        compose.onNodeWithText(plaster).assertDoesNotExist()

        // The placeholder has been replaced, so the field is now found by its current text.
        compose.type("молоко", "нет такого $tag")
        compose.awaitText("Ничего не найдено")
    }
}
