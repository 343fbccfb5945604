/*
 * Drives the add/edit screen from the purchases page with Compose test rules under Robolectric.
 * setUp saves a fresh active list holding two units of a tagged milk item, then waits until its
 * row shows. Each test acts through visible labels and buttons, then checks the screen, the
 * snackbars collected by showPurchases and the repository's items. The random tag keeps names
 * unique to the instance, so assertions only see this test's rows.
 */
package com.quaderia.pokupki.ui.addedit

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.field
import com.quaderia.pokupki.ui.purchases.Snack
import com.quaderia.pokupki.ui.purchases.showPurchases
import com.quaderia.pokupki.ui.tap
import com.quaderia.pokupki.ui.type
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The add/edit screen reached from the purchases page, as the user gets there. */
@RunWith(RobolectricTestRunner::class)
class AddEditScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    private val repo get() = app.shoppingRepository
    private val tag = UUID.randomUUID().toString().take(6)
    private val milk = "Молоко $tag"
    /**
     * showPurchases records every snackbar shown here, so the tests can read the latest message.
     */
    private val snackbars = mutableListOf<Snack>()
    /**
     * Set in setUp to the list each test works on; items() reads it.
     */
    private var listId = 0L

    /** A fresh active list holding two bottles of milk; a new item starts at one, in groceries. */
    @Before
    fun setUp() = runBlocking {
        // Default categories include "Продукты"; first throws if it is absent.
        val groceries = repo.categories.first().first { it.name == "Продукты" }
        // Last-used values set to quantity 1 in that category, the defaults a new item starts
        // from.
        app.settingsRepository.updateLastUsedValues(1, groceries.id, groceries.name)
        listId = repo.saveShoppingList(ShoppingList(title = "Магазин $tag"))
        repo.saveItem(ShoppingItem(listId = listId, name = milk, quantity = 2))
        app.settingsRepository.setActiveListId(listId)
        compose.showPurchases(snackbars)
        // Row text is name, "×" and quantity, so the list has loaded once the milk row with 2
        // shows.
        compose.awaitText("$milk × 2")
    }

    /**
     * Reads the current items straight from the repository, blocking the test thread, to check
     * what was saved.
     */
    private fun items() = runBlocking { repo.getShoppingItemsByList(listId).first() }

    @Test
    fun anItemIsAddedWithQuantityNoteCategoryAndAPickedPhoto() {
        val plaster = "Пластырь $tag"
        compose.onNodeWithContentDescription("Добавить").performClick()
        compose.awaitText("Добавить товар")
        compose.type("Товар", plaster)
        compose.type("Описание", "водостойкий")
        // Opens the quantity picker from the default of one; after "Готово" the chip shows the new
        // count.
        compose.tap("1 шт.")
        compose.type("Штук", "3")
        compose.onNodeWithText("Готово").performClick()
        compose.awaitText("3 шт.")
        compose.tap("Аптека")
        compose.tap("Галерея")
        // Picking from the gallery is asynchronous; the preview's content description shows once
        // the photo is attached.
        compose.await { compose.onAllNodesWithContentDescription("Фото товара").fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Добавить")

        compose.awaitText("$plaster × 3")
        compose.onNodeWithText("водостойкий").assertExists()
        assertEquals("Товар добавлен", snackbars.last().message)
        val item = items().single { it.name == plaster }
        // Quantity, note and category name checked together, so one failure shows all three.
        assertEquals(listOf<Any?>(3, "водостойкий", "Аптека"), listOf(item.quantity, item.note, item.category?.name))
        assertTrue(File(item.photoPath!!).isFile)
        compose.onNodeWithContentDescription("Фото «$plaster»").assertExists()
    }

    @Test
    fun anItemIsEditedFromItsRow() {
        compose.onNodeWithText("$milk × 2").performClick()
        // The title shows at once; the item's fields fill in once it has been read.
        compose.await { runCatching { compose.field("Товар").assert(hasText(milk)) }.isSuccess }
        compose.type("Описание", "без лактозы")
        compose.tap("Сохранить")
        compose.await { snackbars.isNotEmpty() }
        assertEquals("Изменения сохранены", snackbars.last().message)
        compose.awaitText("$milk × 2")
        compose.onNodeWithText("без лактозы").assertExists()
        assertEquals("без лактозы", items().single { it.name == milk }.note)
    }

    @Test
    fun aDuplicateNameOffersToMergeTheQuantities() {
        compose.onNodeWithContentDescription("Добавить").performClick()
        compose.awaitText("Добавить товар")
        compose.type("Товар", milk)
        compose.tap("Добавить")
        compose.awaitText("Товар уже в списке")
        // Merging adds the new item's quantity of 1 to the existing 2, so the dialog promises 3.
        compose.onNodeWithText("«$milk» уже есть в списке (2 шт.). Объединить — будет 3 шт.").assertExists()
        compose.onNodeWithText("Объединить").performClick()

        compose.awaitText("$milk × 3")
        assertEquals("Количество «$milk» увеличено до 3 шт.", snackbars.last().message)
        assertEquals(listOf(3), items().filter { it.name == milk }.map { it.quantity })
    }

    @Test
    fun anEditedItemRenamedToAnotherIsMergedIntoIt() {
        val kefir = "Кефир $tag"
        // Saved through the repository while the screen is open, so the row arrives by the list's
        // flow.
        runBlocking { repo.saveItem(ShoppingItem(listId = listId, name = kefir, quantity = 1)) }
        compose.awaitText(kefir)
        // By its click action: a touch on the row that just came in does not reach it here.
        compose.onNodeWithText(kefir).performSemanticsAction(SemanticsActions.OnClick)
        compose.await { runCatching { compose.field("Товар").assert(hasText(kefir)) }.isSuccess }
        // Renaming the kefir to the milk's name triggers the duplicate check on save.
        compose.type("Товар", milk)
        compose.tap("Сохранить")
        compose.awaitText("Товар уже в списке")
        compose.onNodeWithText("Объединить").performClick()

        compose.awaitText("$milk × 3")
        // After merging only the milk remains, with 2 + 1 = 3, and the kefir row is gone.
        assertEquals(listOf(milk to 3), items().map { it.name to it.quantity })
    }

    @Test
    fun aBlankNameIsRefused() {
        compose.onNodeWithContentDescription("Добавить").performClick()
        compose.awaitText("Добавить товар")
        compose.type("Товар", "Хлеб")
        // field() also matches by current text, so after typing "Хлеб" the same field is found by
        // that text.
        compose.type("Хлеб", "   ")
        compose.awaitText("Введите название товара")
        // Whitespace-only text counts as blank, so the add button stays disabled and nothing is
        // saved.
        compose.onNodeWithText("Добавить").performScrollTo().assertIsNotEnabled()
        assertEquals(listOf(milk), items().map { it.name })
    }
}
