/*
 * Drives the app's main screen and add form in Robolectric and checks that each settings control
 * changes both the stored settings and what the app shows. showApp rebuilds the themed nav host
 * around the pager. During composition it captures the pager, its coroutine scope and the current
 * colour scheme, so page and any read of colors work only after showApp has run. Tests seed
 * settings and data through the repositories before showApp, because the screen starts from the
 * stored values. They then poll with await until the repositories and the UI agree. The
 * application's repositories are shared between tests, so names carry a random tag and
 * restoreSettings puts every setting a test touches back.
 */
package com.quaderia.pokupki.ui.settings

import android.graphics.Bitmap
import android.net.Uri
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.data.preferences.AppPalette
import com.quaderia.pokupki.data.preferences.AppTheme
import com.quaderia.pokupki.data.preferences.WallpaperMode
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.theme.mcu.Hct
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.offMain
import com.quaderia.pokupki.ui.awaitEnabled
import com.quaderia.pokupki.ui.awaitGone
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.navigation.AddEditRoute
import com.quaderia.pokupki.ui.navigation.MainScreen
import com.quaderia.pokupki.ui.navigation.Screen
import com.quaderia.pokupki.ui.type
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
// A tall screen shows the whole purchases list; kept 320 dp wide, since wider Robolectric
// dialogs holding a text field never go idle.
@Config(qualifiers = "w320dp-h891dp")
class SettingsScreenTest {
    /**
     * The rule's activity is a bare ComponentActivity, so nothing appears until showApp sets the
     * content.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    /**
     * A getter, so the repository is looked up on the application at each use rather than held
     * from construction.
     */
    private val repo get() = app.shoppingRepository
    /**
     * Six characters of a random UUID, appended to every list, item and category name a test
     * creates, so text lookups never match rows that other tests left in the shared repositories.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    /**
     * Every message the screens pass to the snack callback in showApp lands here in order, and
     * nothing clears it, so tests check membership instead of looking for a snackbar on screen.
     */
    private val snackbars = mutableListOf<String>()
    private lateinit var pager: PagerState
    private lateinit var scope: CoroutineScope
    /**
     * Reassigned at every composition of the theme content, so it holds the new scheme once a
     * settings change recomposes the screen; tests keep an earlier value and wait for a field to
     * differ.
     */
    private lateinit var colors: ColorScheme

    /**
     * Blocks for the settings flow's first value; polled inside await to see a stored change, and
     * used as the first value in showApp.
     */
    private fun settings() = runBlocking { app.settingsRepository.settings.first() }

    /** The settings are kept for the whole run: later tests find the defaults again. */
    @After
    fun restoreSettings() = compose.offMain {
        // Each value set here is one that a test below changes: the wallpaper and palette in the
        // wallpaper test, theme and palette in the theme test, and the switches in the list,
        // delete and add-form tests.
        app.settingsRepository.run {
            removeWallpaper()
            setTheme(AppTheme.SYSTEM)
            setPalette(AppPalette.CORAL)
            setShowCompleted(true)
            setGroupByCategory(false)
            setConfirmDelete(true)
            setVibrateOnCheck(true)
            setRememberLastQuantity(true)
            setRememberLastCategory(true)
        }
    }

    /** The photo picker, answering with [picked] as the system picker's result would. */
    private var picked: Uri? = null
    /**
     * Takes the place of the activity's result registry: the screen's launchers register here
     * through LocalActivityResultRegistryOwner, and every launch answers at once with picked.
     */
    private val picker = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // The contract, input and options are ignored, so any launcher on the screen gets
            // picked back; set picked before the launch that should read it.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    }

    /**
     * The main route and the add form as the app's nav host has them, themed from the stored
     * settings as MainActivity does; the pager opens on the settings page.
     */
    private fun showApp() = compose.setContent {
        // Starting from settings() rather than a default makes the first frame use the stored
        // theme, so a test that seeded LIGHT sees a light scheme from the start.
        val stored by app.settingsRepository.settings.collectAsState(initial = settings())
        PokupkiTheme(stored.theme, stored.palette, stored.wallpaperMode, stored.wallpaperSeedColor) {
            colors = MaterialTheme.colorScheme
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                val nav = rememberNavController()
                // Page 3 of the 4 is the settings page, where most tests start; page(0) turns to
                // the purchases list.
                pager = rememberPagerState(initialPage = 3) { 4 }
                scope = rememberCoroutineScope()
                // Only the message is recorded; the action label and its callback are dropped, so
                // no snackbar action can run in these tests.
                val snack = { message: String, _: String?, _: (() -> Unit)? -> snackbars += message; Unit }
                NavHost(nav, startDestination = Screen.Main.route) {
                    composable(Screen.Main.route) { MainScreen(pager, nav, snack) }
                    // Both arguments default to 0L, so the route still resolves when they are left
                    // out.
                    composable(
                        Screen.AddEdit.route,
                        listOf(navArgument("itemId") { type = NavType.LongType; defaultValue = 0L }, navArgument("listId") { type = NavType.LongType; defaultValue = 0L })
                    ) { with(AddEditRoute(nav, snack)) { Content(it) } }
                }
            }
        }
    }

    /**
     * scrollToPage suspends, so it is launched in the composition's scope on the main thread once
     * idle; await then holds until the pager rests on index, so the lookups that follow see that
     * page's nodes.
     */
    private fun page(index: Int) {
        compose.runOnIdle { scope.launch { pager.scrollToPage(index) } }
        compose.await { pager.currentPage == index && !pager.isScrollInProgress }
    }

    /** Scrolls the settings list (or, with [inDialog], the list of the open dialog) to [text]. */
    private fun show(text: String, inDialog: Boolean = false) {
        // The pager may keep the page it left composed beside the one shown.
        val shown = SemanticsMatcher("on screen") { it.boundsInRoot.width > 0f }
        // Matches the one vertical list on screen: the horizontal pager can also scroll to an
        // index but has no vertical axis range, and a zero width rules out a page that is composed
        // but not shown.
        val list = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and shown
        compose.await {
            // onNode throws unless exactly one node matches, so while a dialog is open its list
            // and the page's list are told apart by the dialog ancestor; runCatching turns that
            // throw, or a text not yet in the list, into a retry.
            runCatching { compose.onNode(if (inDialog) list and hasAnyAncestor(isDialog()) else list and !hasAnyAncestor(isDialog())).performScrollToNode(hasText(text)) }.isSuccess
        }
    }

    private fun tapSetting(text: String) {
        show(text)
        // Waits for the node to be enabled first, because a click on a disabled control would pass
        // without changing the setting.
        compose.awaitEnabled(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun categories() = runBlocking { repo.categories.first() }

    /**
     * Null once the item is deleted, which the deletion checks rely on.
     */
    private fun item(id: Long) = runBlocking { repo.getItemById(id) }

    /** A fresh list, made the active one, holding [items]; gives their ids in order. */
    private fun activeList(vararg items: ShoppingItem): List<Long> = runBlocking {
        // The list is created and made active even with no items, which gives the add-form test an
        // empty active list; the ids come back in the order of items.
        val listId = repo.saveShoppingList(ShoppingList(title = "Список $tag"))
        app.settingsRepository.setActiveListId(listId)
        items.map { repo.saveItem(it.copy(listId = listId)) }
    }

    /** What the vibrator last played: 0 after a reset, the click's length (-1) after a click. */
    private val vibrated get() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds

    /** The purchases screen's button that opens the add form. */
    private fun addButton() = compose.onNode(hasContentDescription("Добавить") and hasClickAction())

    @Test
    fun themeAndPaletteAreStoredAndRecolourTheApp() {
        // Seeded before showApp so the screen opens light with the coral palette.
        runBlocking {
            app.settingsRepository.setTheme(AppTheme.LIGHT)
            app.settingsRepository.setPalette(AppPalette.CORAL)
        }
        showApp()
        val light = colors
        tapSetting("Тёмная")
        // Waits for both the stored theme and the recomposed scheme, so a value that is saved but
        // not yet applied does not pass.
        compose.await { settings().theme == AppTheme.DARK && colors.background != light.background }

        // Taken after the dark theme has applied, so the last assertion proves that the dark
        // scheme's background is dark, with luminance below 0.5.
        val coral = colors
        compose.onNodeWithContentDescription("Blue").performClick()
        compose.await { settings().palette == AppPalette.BLUE && colors.primary != coral.primary }
        assertTrue(coral.background.luminance() < 0.5f)
    }

    @Test
    fun categoryIsAddedRenamedAndDeletedMovingItsItemsToTheReplacement() {
        val name = "Хобби $tag"
        val renamed = "Рукоделие $tag"
        showApp()
        tapSetting("Категории товаров")
        compose.type("Новая категория", name)
        // Limited to nodes inside the dialog so that exactly one node matches.
        compose.onNode(hasText("Добавить") and hasAnyAncestor(isDialog())).performClick()
        compose.await { categories().any { it.name == name } }

        // The new category sorts last, so its buttons are the last ones in the dialog's list.
        show(name, inDialog = true)
        compose.onAllNodes(hasContentDescription("Редактировать")).onLast().performClick()
        compose.type("Название", renamed)
        compose.onNodeWithText("Сохранить").performClick()
        compose.await { categories().any { it.name == renamed } }
        // single fails if the rename left two categories with that name.
        val category = categories().single { it.name == renamed }
        assertTrue(categories().none { it.name == name })

        // Relies on the repository's stock categories; first throws if this one is missing.
        val pharmacy = categories().first { it.name == "Аптека" }
        // The new item sits in the renamed category, so the delete dialog has one item to move.
        val (yarn) = activeList(ShoppingItem(name = "Пряжа $tag", categoryId = category.id))
        show(renamed, inDialog = true)
        compose.onAllNodes(hasContentDescription("Удалить") and hasAnyAncestor(isDialog())).onLast().performClick()
        compose.awaitText("Удалить «$renamed»?")
        compose.onNodeWithText("Товаров в категории: 1. Они будут перенесены в:").assertExists()
        val deleteDialog = hasAnyAncestor(isDialog() and hasAnyDescendant(hasText("Удалить «$renamed»?")))
        // The test expects the dialog to preselect the first other category in repository order,
        // and taps that value to open the menu of replacements.
        val offered = categories().first { it.id != category.id }.name
        compose.onNode(deleteDialog and hasText(offered)).performClick()
        // The menu is a popup, so the ancestor check picks its entry and not a node with the same
        // name elsewhere; performScrollTo brings the entry into the menu's view.
        compose.onNode(hasText("Аптека") and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        // Waits until the dialog shows the chosen replacement before confirming.
        compose.await { compose.onAllNodes(deleteDialog and hasText("Аптека")).fetchSemanticsNodes().isNotEmpty() }
        // hasText matches the whole text by default, so the dialog title, which starts with the
        // same word, does not match here as well.
        compose.onNodeWithText("Удалить").performClick()

        compose.await { categories().none { it.id == category.id } }
        // The item's category id now names the replacement chosen in the menu.
        compose.await { item(yarn)?.categoryId == pharmacy.id }
        compose.awaitGone(renamed)
    }

    @Test
    fun pickedWallpaperIsStoredWithItsColourAndRecoloursTheApp() {
        runBlocking {
            app.settingsRepository.removeWallpaper()
            app.settingsRepository.setPalette(AppPalette.CORAL)
        }
        val green = 0xFF2E7D32.toInt()
        val png = File(app.cacheDir, "wallpaper_$tag.png")
        // A plain 64 × 64 picture in one colour, so the colour drawn from it can only be that
        // green.
        png.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(green) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Set before showApp, since the fake picker answers every launch with this uri.
        picked = Uri.fromFile(png)
        showApp()
        val coral = colors
        // Without a picture the wallpaper palette is refused.
        show("Тема")
        // The swatch is found by its description and scrolled to within the theme section that
        // show brought into view.
        compose.onNodeWithContentDescription("По обоям").performScrollTo().performClick()
        compose.await { "Сначала выберите фото для обоев" in snackbars }
        assertEquals(AppPalette.CORAL, settings().palette)

        tapSetting("Выбрать фото")
        compose.await { "Обои установлены" in snackbars }
        val stored = settings()
        // The seed is the picture's own colour, as the colour model rounds it.
        assertEquals(Hct.fromInt(green).hue, Hct.fromInt(stored.wallpaperSeedColor!!).hue, 2.0)
        // Picking a photo also switches the palette to the wallpaper one, with the adaptive mode.
        assertEquals(WallpaperMode.ADAPTIVE to AppPalette.FROM_WALLPAPER, stored.wallpaperMode to stored.palette)
        assertTrue(File(stored.wallpaperPath!!).isFile)
        compose.await { colors.primary != coral.primary }
        // Once a photo is set, the pick button's label changes; show waits until the list holds
        // the new text, so this line is the test's last check.
        show("Сменить фото")
    }

    @Test
    fun completedAndGroupingSwitchesChangeWhatThePurchasesListShows() {
        runBlocking {
            app.settingsRepository.setShowCompleted(true)
            app.settingsRepository.setGroupByCategory(false)
        }
        val home = categories().first { it.name == "Дом" }
        val pharmacy = categories().first { it.name == "Аптека" }
        // Three items, one of them completed, in two categories, so both the completed filter and
        // the group headers have something to change.
        activeList(
            ShoppingItem(name = "Мыло $tag", categoryId = home.id),
            ShoppingItem(name = "Бинт $tag", categoryId = pharmacy.id),
            ShoppingItem(name = "Губка $tag", categoryId = home.id, isCompleted = true),
        )
        showApp()
        page(0)
        compose.awaitText("Выполнено 1 из 3")
        compose.onNodeWithText("Губка $tag").assertExists()
        // With grouping off, no category header is shown.
        compose.onNodeWithText("ДОМ").assertDoesNotExist()

        page(3)
        tapSetting("Показывать выполненные")
        tapSetting("Группировать по категориям")
        compose.await { settings().run { !showCompleted && groupByCategory } }

        page(0)
        // Once grouping is on, headers show the category names in capitals.
        compose.awaitText("ДОМ")
        compose.onNodeWithText("АПТЕКА").assertExists()
        compose.onNodeWithText("Мыло $tag").assertExists()
        // With completed items hidden, the "1 of 3" progress line goes as well as the completed
        // item.
        compose.onNodeWithText("Выполнено 1 из 3").assertDoesNotExist()
        compose.onNodeWithText("Губка $tag").assertDoesNotExist()
    }

    @Test
    fun confirmAndVibrateSwitchesChangeHowItemsAreDeletedAndChecked() {
        runBlocking {
            app.settingsRepository.setShowCompleted(true)
            app.settingsRepository.setConfirmDelete(true)
            app.settingsRepository.setVibrateOnCheck(true)
        }
        val (tea, cheese) = activeList(ShoppingItem(name = "Чай $tag"), ShoppingItem(name = "Сыр $tag"))
        showApp()
        page(0)
        compose.awaitText("Чай $tag")
        // Clears what the vibrator last played, so the check after the tap sees only this click.
        ShadowVibrator.reset()
        compose.onNodeWithContentDescription("Отметить «Сыр $tag»").performClick()
        compose.await { item(cheese)?.isCompleted == true }
        assertNotEquals(0L, vibrated)
        // With confirmation on, a left swipe asks first, and cancelling must keep the item.
        compose.onNodeWithText("Чай $tag").performTouchInput { swipeLeft() }
        compose.awaitText("Удалить товар?")
        compose.onNodeWithText("Отмена").performClick()
        compose.awaitGone("Удалить товар?")
        assertTrue(item(tea) != null)

        page(3)
        tapSetting("Подтверждать удаление")
        tapSetting("Вибрация при отметке")
        compose.await { settings().run { !confirmDelete && !vibrateOnCheck } }

        page(0)
        ShadowVibrator.reset()
        compose.onNodeWithContentDescription("Отметить «Чай $tag»").performClick()
        compose.await { item(tea)?.isCompleted == true }
        // Stays at 0 after the reset: checking an item no longer vibrates.
        assertEquals(0L, vibrated)
        compose.onNodeWithText("Чай $tag").performTouchInput { swipeLeft() }
        // The swipe deletes at once, with no dialog in between.
        compose.await { item(tea) == null }
        compose.onNodeWithText("Удалить товар?").assertDoesNotExist()
    }

    @Test
    fun rememberSwitchesDecideWhatTheAddFormStartsWith() {
        runBlocking {
            app.settingsRepository.setRememberLastQuantity(true)
            app.settingsRepository.setRememberLastCategory(true)
        }
        activeList()
        showApp()
        page(0)
        addButton().performClick()
        compose.type("Товар", "Батарейки $tag")
        // Two taps from the form's starting quantity of 1, which the reopened form shows once the
        // switch is off, make 3.
        repeat(2) { compose.onNodeWithContentDescription("Больше").performClick() }
        compose.onNodeWithText("Электроника").performScrollTo().performClick()
        compose.onNodeWithText("Добавить").performScrollTo().performClick()
        compose.await { "Товар добавлен" in snackbars }

        addButton().performClick()
        // With both switches on, the next add form opens with the last quantity and category.
        compose.awaitText("3 шт.")
        compose.onNodeWithText("Электроника").assertIsSelected()
        // Leaves the form unsaved before turning to the settings page.
        compose.onNodeWithContentDescription("Назад").performClick()

        page(3)
        tapSetting("Сохранять последнее количество")
        tapSetting("Сохранять последнюю категорию")
        compose.await { settings().run { !rememberLastQuantity && !rememberLastCategory } }

        page(0)
        addButton().performClick()
        // With the switch off, the form starts again at 1 with no category selected.
        compose.awaitText("1 шт.")
        compose.onNodeWithText("Электроника").assertIsNotSelected()
    }

    @Test
    fun deletingCompletedAndClearingTheListAskFirst() {
        runBlocking { app.settingsRepository.setConfirmDelete(true) }
        val (coffee, salt) = activeList(ShoppingItem(name = "Кофе $tag", isCompleted = true), ShoppingItem(name = "Соль $tag"))
        showApp()
        // Runs from the settings page, where the pager opens.
        tapSetting("Удалить выполненные")
        compose.awaitText("Удалить выполненные?")
        compose.onNodeWithText("Отмена").performClick()
        compose.awaitGone("Удалить выполненные?")
        // Cancel keeps the completed item.
        assertTrue(item(coffee) != null)
        tapSetting("Удалить выполненные")
        compose.onNodeWithText("Удалить").performClick()
        compose.await { item(coffee) == null && "Выполненные товары удалены" in snackbars }
        // Only completed items go; the open one stays.
        assertTrue(item(salt) != null)

        tapSetting("Очистить весь список")
        compose.awaitText("Очистить весь список?")
        compose.onNodeWithText("Отмена").performClick()
        compose.awaitGone("Очистить весь список?")
        assertTrue(item(salt) != null)
        tapSetting("Очистить весь список")
        compose.onNodeWithText("Очистить").performClick()
        compose.await { item(salt) == null && "Список очищен" in snackbars }
        // Nothing at all is left in the repository's item flow after clearing.
        assertEquals(emptyList<ShoppingItem>(), runBlocking { repo.shoppingItems.first() })
    }
}
