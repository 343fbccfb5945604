/*
 * Drives the loyalty-card screens end to end under Robolectric, with the card list, detail,
 * fullscreen code and add/edit routes wired together by showCards as the app's nav host wires
 * them. Each route builds its own view model from that model's factory. The tests act through the
 * UI and then check the result twice: once on screen and once in the app's loyalty card
 * repository. Snackbar messages are collected into a list instead of being shown. The add/edit
 * view model is captured into editVm whenever that route composes, so tests can hand it gallery
 * photos and read its state. View-model coroutines resume on the main looper, so every wait goes
 * through waitFor, which idles that looper on each poll.
 */
package com.quaderia.pokupki.ui.cards

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.model.LoyaltyCard
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditScreen
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditViewModel
import com.quaderia.pokupki.ui.cards.detail.CardDetailScreen
import com.quaderia.pokupki.ui.cards.detail.CardDetailViewModel
import com.quaderia.pokupki.ui.cards.detail.CardFullscreenCodeScreen
import com.quaderia.pokupki.ui.field
import com.quaderia.pokupki.ui.navigation.Screen
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardScreensTest {
    /**
     * setContent may be called only once per test, and here only showCards calls it.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    /**
     * Declared as a getter, so each access reads app.loyaltyCardRepository again instead of
     * keeping a copy.
     */
    private val repo get() = app.loyaltyCardRepository
    /**
     * Holds only the message of each snackbar, in order; the label and action are dropped in the
     * snack lambda. Tests poll this list for texts such as "Карта сохранена".
     */
    private val snackbars = mutableListOf<String>()
    /**
     * Set only when the add/edit route composes, so reading it earlier throws; the second test
     * checks isInitialized before using it.
     */
    private lateinit var editVm: CardAddEditViewModel

    /** The card routes as the app's nav host has them, each view model from its own factory. */
    private fun showCards(start: String = Screen.Cards.route) = compose.setContent {
        PokupkiTheme {
            val nav = rememberNavController()
            // All card routes share one Long "cardId" argument that defaults to 0. When the add
            // route is opened through createRoute() with no id, the add/edit factory gets 0, and
            // the first test shows that saving then makes a new card.
            val cardId = listOf(navArgument("cardId") { type = NavType.LongType; defaultValue = 0L })
            // Matches the screens' snackbar signature of message, label and optional action, but
            // records only the message.
            val snack = { message: String, _: String, _: (() -> Unit)? -> snackbars += message; Unit }
            NavHost(nav, startDestination = start) {
                composable(Screen.Cards.route) {
                    CardsScreen({ nav.navigate(Screen.CardDetail.createRoute(it)) }, { nav.navigate(Screen.CardAddEdit.createRoute()) },
                        viewModel(factory = CardsViewModel.provideFactory()), snack)
                }
                // The argument list declares "cardId" with a default, so the arguments bundle is
                // present here and the !! does not fail.
                composable(Screen.CardDetail.route, cardId) { entry ->
                    CardDetailScreen(viewModel(factory = CardDetailViewModel.provideFactory(entry.arguments!!.getLong("cardId"))),
                        { nav.popBackStack() }, { nav.navigate(Screen.CardAddEdit.createRoute(it)) },
                        { nav.navigate(Screen.CardFullscreenCode.createRoute(it)) }, snack)
                }
                // The fullscreen code route builds a CardDetailViewModel from the same factory and
                // id as the detail route, but under its own back stack entry.
                composable(Screen.CardFullscreenCode.route, cardId) { entry ->
                    CardFullscreenCodeScreen(viewModel(factory = CardDetailViewModel.provideFactory(entry.arguments!!.getLong("cardId")))) { nav.popBackStack() }
                }
                composable(Screen.CardAddEdit.route, cardId) { entry ->
                    editVm = viewModel(factory = CardAddEditViewModel.provideFactory(entry.arguments!!.getLong("cardId")))
                    CardAddEditScreen(editVm, { nav.popBackStack() }, { snackbars += it })
                }
            }
        }
    }

    /** The view models' coroutines resume on the main looper, which waitUntil alone does not run. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Blocks for the first emission of the repository's card flow, taking a snapshot of the stored
     * cards.
     */
    private fun cards() = runBlocking { repo.getAllCards().first() }

    /**
     * Writes a 4×4 PNG into the cache dir and returns its file Uri, which the first test hands to
     * onGalleryPhotoPicked as the chosen image.
     */
    private fun picked(name: String): Uri {
        val file = File(app.cacheDir, "$name.png")
        // Quality 100 is passed to compress; use closes the stream even if compress throws.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun typedCodeMakesACardWithItsMerchantFormatAndBothPhotos() {
        showCards()
        compose.onNodeWithText("Добавить карту").performClick()
        // Without a camera the scanner says so and the code is typed into the form.
        compose.onNodeWithContentDescription("Сканировать код").performClick()
        // With no camera, the scanner button shows this message instead of scanning.
        compose.onNodeWithText("Камера недоступна. Введите номер штрихкода вручную.").assertExists()
        compose.onNodeWithText("Ввести вручную").performClick()

        // A 13-digit code made of "24" followed by 11 random digits. The random part makes the
        // payload unlikely to match any other stored card, so single at the lookup below finds
        // just this one.
        val code = "24" + (1..11).joinToString("") { Random.nextInt(10).toString() }
        compose.field("Номер штрихкода").performTextInput(code)
        // Only the code was typed, yet the merchant field is already filled and the format
        // CODE_128 is shown, so the form derives both from the code.
        compose.field("Магазин или сеть").assert(hasText("Лента"))
        compose.onNodeWithText("CODE_128").assertExists()
        // The photos go straight to the view model, bypassing any picker UI.
        editVm.onGalleryPhotoPicked(picked("front"), isFront = true)
        editVm.onGalleryPhotoPicked(picked("back"), isFront = false)
        // The photo paths are set asynchronously. Waiting until both are non-null keeps the save
        // from running before them.
        waitFor { editVm.uiState.value.run { frontPhotoPath != null && backPhotoPath != null } }
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFor { "Карта сохранена" in snackbars }

        // barcodePayload holds the typed code; single fails if no card or more than one card
        // matches it.
        val card = cards().single { it.barcodePayload == code }
        assertEquals(listOf("Лента", "CODE_128"), listOf(card.merchantName, card.barcodeFormat))
        for ((path, side) in listOf(card.frontPhotoPath to "front", card.backPhotoPath to "back")) {
            // Both photos are stored under filesDir as cards/<id>/<side>.jpg even though PNGs were
            // picked; for card id 7 the front is cards/7/front.jpg.
            assertEquals(File(app.filesDir, "cards/${card.id}/$side.jpg"), File(path!!))
            assertTrue(File(path).isFile)
        }

        // Back in the list, then found by search and kept by its own category only.
        val shown = code.chunked(4).joinToString(" ")
        // The card list is picked out as the node that can scroll to an index and also has a
        // vertical scroll range, which excludes scrollables without a vertical axis.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(shown))
        // Searching by the last 8 digits still finds the card, so search matches part of the
        // number.
        compose.field("Поиск по магазину или номеру").performTextInput(code.takeLast(8))
        compose.onNodeWithText(shown).assertExists()
        // A different category filter hides the card, and "Супермаркеты" brings it back, which
        // shows which category the saved card got.
        compose.onNodeWithText("Аптеки").performClick()
        compose.onNodeWithText("Ничего не найдено").assertExists()
        compose.onNodeWithText("Супермаркеты").performClick()
        compose.onNodeWithText(shown).assertExists()
    }

    @Test
    fun detailShowsTheCodeFullscreenFollowsAnEditAndIsFavouredAndDeleted() {
        // A random suffix keeps the name unique, so the search below shows only this card.
        val name = "Кофейня ${Random.nextInt(1_000_000)}"
        // insertCard returns the new card's id, which the later repository checks use.
        val id = runBlocking { repo.insertCard(LoyaltyCard(merchantName = name, barcodeFormat = "EAN_13", barcodeValue = "4006381333931")) }
        showCards()
        compose.field("Поиск по магазину или номеру").performTextInput(name)
        // The search field also contains the name; excluding nodes with a set-text action leaves
        // only the list row.
        compose.onNode(hasText(name) and !hasSetTextAction()).performClick()

        compose.onNodeWithContentDescription("Штрихкод").assertExists()
        compose.onNodeWithText("Показать код на кассе").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Повернуть код").performClick()
        compose.onNodeWithContentDescription("Штрихкод").assertExists()
        // Showing the code at the checkout stamps lastUsedAt in the repository; the test polls
        // until that value is non-null.
        waitFor { runBlocking { repo.getCardById(id)?.lastUsedAt } != null }
        // Leaves the fullscreen code screen and returns to the detail screen.
        compose.onNodeWithContentDescription("Назад").performClick()

        compose.onNodeWithContentDescription("Редактировать").performClick()
        // The edit view model loads the card asynchronously. Typing only after merchantName
        // matches keeps the typed notes from racing with that load.
        waitFor { ::editVm.isInitialized && editVm.uiState.value.merchantName == name }
        compose.field("Заметки").performTextInput("Скидка по средам")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFor { "Карта сохранена" in snackbars }
        // After saving, the detail screen should show the notes as plain text; nodes with a
        // set-text action are excluded so text fields are not matched.
        waitFor { compose.onAllNodes(hasText("Скидка по средам") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("В избранное").performClick()
        waitFor { compose.onAllNodes(hasContentDescription("Убрать из избранного")).fetchSemanticsNodes().isNotEmpty() }
        // The icon's description flips to "Убрать из избранного" and the repository agrees that
        // the card is a favourite.
        assertEquals(true, runBlocking { repo.getCardById(id)?.isFavorite })

        // The icon is found by its content description and the confirm button by its text, so the
        // two calls match different nodes even though both say "Удалить".
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        waitFor { "Карта «$name» удалена" in snackbars }
        assertNull(runBlocking { repo.getCardById(id) })
        // After deletion the app is back on the list screen, which offers adding a card.
        compose.onNodeWithText("Добавить карту").assertExists()
    }

    @Test
    fun dynamicCodeIsFlaggedAndCardsWithoutMerchantOrCodeAreRefused() {
        // Starts straight at the add/edit route pattern, so cardId takes its default of 0.
        showCards(Screen.CardAddEdit.route)
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // With the form empty, the merchant check is the one reported.
        waitFor { "Введите название магазина или сети" in snackbars }

        val name = "Тест ${Random.nextInt(1_000_000)}"
        compose.field("Магазин или сеть").performTextInput(name)
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFor { "Отсканируйте или введите номер штрихкода" in snackbars }
        // Both refusals left the repository without a card of this name.
        assertTrue(cards().none { it.merchantName == name })

        // A value made of three dot-separated segments is flagged as a dynamic token. Replacing it
        // with plain digits clears that flag.
        compose.field("Номер штрихкода").performTextInput("eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.sig")
        compose.onNodeWithText("Динамический токен").assertExists()
        compose.field("Номер штрихкода").performTextReplacement("4006381333931")
        compose.onNodeWithText("Динамический токен").assertDoesNotExist()
    }
}
