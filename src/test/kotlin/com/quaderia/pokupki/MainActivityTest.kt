/*
 * Robolectric tests that start MainActivity and drive it through Compose. They cover tab
 * switching, snackbars after ticking items, notifications that open their screens, and the
 * sign-in, sign-up and profile flows. Every test goes through start(), which waits for the update
 * offer shown at launch and puts it off. Test data is seeded straight through the app's
 * repositories, usually with a random six-character tag so that no other row can match the names
 * being checked.
 */
package com.quaderia.pokupki

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.service.PokupkiFirebaseMessagingService
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.awaitGone
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.tap
import com.quaderia.pokupki.ui.type
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * order = 0 makes the backend the outer rule, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0) val backend = TestBackend()
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches instead of
     * starting one itself.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * This is the test application; its repositories are used to seed data and to read results
     * back.
     */
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    /**
     * Null until start() runs; close() uses a safe call so teardown works in any test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() { scenario?.close() }

    /** Opens the app as its launcher icon or a tapped notification would, and puts off the update it offers. */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        // The update offer appears at launch, and waiting for its version line confirms it is
        // there. Позже closes it, and since that button exists only for non-mandatory updates, its
        // presence also shows the offer is optional.
        compose.awaitText("Версия 1.0.5")
        compose.onNodeWithText("Позже").performClick()
        // The helper waits until no dialog is left, so later taps reach the screen underneath.
        compose.await { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * This goes through the back dispatcher, as the system back button would.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun anUpdateIsOfferedOnStartAndTheTabsSwitchByTheBottomBarAndBySwipe() {
        start()
        compose.onNodeWithText("Карты").performClick()
        compose.awaitText("Добавить карту")
        // Swiping left from the cards tab and right from settings both land on the tab showing
        // Частые покупки, so that tab lies between the two.
        compose.onNodeWithText("Добавить карту").performTouchInput { swipeLeft() }
        compose.awaitText("Частые покупки")
        compose.onNodeWithText("Настройки").performClick()
        compose.awaitText("Категории товаров")
        compose.onNodeWithText("Категории товаров").performTouchInput { swipeRight() }
        compose.awaitText("Частые покупки")
        compose.onNodeWithText("Покупки").performClick()
        compose.awaitText("Поиск по списку покупок", substring = true)
    }

    @Test
    fun aTickedItemsSnackbarGivesWayToTheNextTickAndGoesByItself() {
        val tag = UUID.randomUUID().toString().take(6)
        val names = listOf("Молоко $tag", "Хлеб $tag")
        // The list and its items are saved and made the active list before launch, so the
        // purchases tab opens on them.
        val listId = runBlocking {
            app.shoppingRepository.saveShoppingList(ShoppingList(title = "Магазин $tag")).also { id ->
                names.forEach { app.shoppingRepository.saveItem(ShoppingItem(name = it, listId = id)) }
                app.settingsRepository.setActiveListId(id)
            }
        }
        start()
        // Each call reads the list's items fresh from the repository.
        val items = { runBlocking { app.shoppingRepository.getShoppingItemsByList(listId).first() } }
        // By its click action: on the small default screen the lower row lies under the bottom bar.
        for (name in names) {
            compose.awaitText(name)
            // The row is found by its content description, which holds the item's name in «»
            // quotes.
            compose.onNodeWithContentDescription("Отметить «$name»").performSemanticsAction(SemanticsActions.OnClick)
            // The test waits until the tick is stored before ticking the next item, so the second
            // snackbar replaces the first.
            compose.await { items().single { it.name == name }.isCompleted }
        }
        compose.awaitText("Выполнено 2 из 2")
        // Five seconds pass on the test clock with no tap, and that must be enough for the
        // snackbar to leave by itself.
        compose.mainClock.advanceTimeBy(5_000)
        compose.awaitGone("Товар отмечен")
        // Neither undo ran, and a later message is shown at once.
        assertTrue(items().all { it.isCompleted })
        compose.onNodeWithContentDescription("Выбрать список").performClick()
        compose.onNodeWithText("Новый список").performClick()
        compose.type("Название", "Дача $tag")
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitText("Список «Дача $tag» создан")
    }

    /** The push service posts [data] as a notification; returns the intent tapping it sends. */
    private fun pushed(vararg data: Pair<String, String>): Intent {
        // This runs the real messaging service under Robolectric and feeds it a data-only message
        // built from the given pairs.
        val service = Robolectric.setupService(PokupkiFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("server").setData(mapOf(*data)).build())
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // The notification is picked by the title sent in the data, so notifications left from
        // earlier pushes in the same test are ignored.
        val shown = posted.single { it.extras.getString(Notification.EXTRA_TITLE) == data.toMap()["title"] }
        // The shadow exposes the intent inside the notification's PendingIntent, which is what a
        // tap would deliver.
        return shadowOf(shown.contentIntent).savedIntent
    }

    /** Tapping the notification opens the app with its intent. */
    private fun tapPushedNotification(vararg data: Pair<String, String>) = start(pushed(*data))

    /** The notification is tapped while the app is open: its intent comes as a new one. */
    private fun tapWhileOpen(vararg data: Pair<String, String>) =
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, pushed(*data)) }

    @Test
    fun notificationsOpenTheirFriendFamilyOrList() {
        // Each push is tapped from a cold start; closing the scenario before the next push makes
        // every tap a fresh launch.
        tapPushedNotification("type" to "FRIEND_REQUEST", "title" to "Заявка в друзья")
        compose.awaitText("Друзья (0)")
        scenario!!.close()

        tapPushedNotification("type" to "FAMILY_INVITATION", "title" to "Приглашение в семью")
        compose.awaitText("Семья")
        scenario!!.close()

        // The list is saved and read back so that its serverId can go into the push as
        // relatedEntityId.
        val title = "Дача " + UUID.randomUUID().toString().take(6)
        val list = runBlocking { app.shoppingRepository.run { getListById(saveShoppingList(ShoppingList(title = title)))!! } }
        tapPushedNotification("type" to "LIST_ITEM_ADDED", "title" to "В списке новое", "relatedEntityId" to list.serverId!!)
        // Opening the list is checked through the stored active list id, and then through the
        // title on screen.
        compose.await { runBlocking { app.settingsRepository.settings.first().activeListId } == list.id }
        compose.awaitText(title, substring = true)

        // Signed in, with the family open, a list's notification goes back to the purchases and opens that list.
        runBlocking { app.authRepository.register("anna@example.org", "anna", "Anna", "password1") }
        // The family screen opened by this push is the screen the next list push then has to
        // navigate away from.
        tapWhileOpen("type" to "FAMILY_INVITATION", "title" to "Ещё приглашение")
        compose.awaitText("Семья")
        val garden = runBlocking { app.shoppingRepository.run { getListById(saveShoppingList(ShoppingList(title = "Сад")))!! } }
        tapWhileOpen("type" to "LIST_ITEM_ADDED", "title" to "В саду новое", "relatedEntityId" to garden.serverId!!)
        compose.await { runBlocking { app.settingsRepository.settings.first().activeListId } == garden.id }
        compose.awaitText("Сад", substring = true)
    }

    /** Anna, signed up under [email] and signed out, opens the app and goes to sign in from Settings. */
    private fun openSignIn(email: String) {
        // Registering and then logging out in one blocking step leaves a known account and a
        // signed-out app before launch.
        runBlocking {
            app.authRepository.register(email, "anna", "Anna", "password1")
            app.authRepository.logout()
        }
        start()
        compose.onNodeWithText("Настройки").performClick()
        // On the settings tab, signed out, the account card shows only the Войти row.
        compose.tap("Войти")
    }

    @Test
    fun anEmailWithAnAmpersandReachesTheCodeScreensAsTyped() {
        // The ampersand must survive the route to each code screen, so both prompts are matched
        // with the address exactly as it was typed.
        openSignIn("anna&bob@example.org")
        compose.tap("Забыли пароль?")
        compose.type("Email", "anna&bob@example.org")
        compose.tap("Отправить код")
        compose.awaitText("Введите код из письма, отправленного на anna&bob@example.org, и новый пароль")
        // Two back presses return from the reset screens to sign-in, where the sign-up link is.
        back()
        back()
        compose.tap("Нет аккаунта? Зарегистрироваться")
        compose.type("Email", "boris&co@example.org")
        compose.type("Имя пользователя", "boris")
        // The test waits for the name check before typing on, so the form is complete when it is
        // submitted.
        compose.awaitText("Имя свободно")
        compose.type("Пароль (от 8 символов)", "password2")
        compose.tap("Зарегистрироваться")
        compose.awaitText("Введите 6-значный код из письма, отправленного на boris&co@example.org")
    }

    @Test
    fun signInFromSettingsThenReachProfileFriendsFamilySecurityAndNotifications() {
        openSignIn("anna@example.org")
        compose.type("Email или имя пользователя", "anna")
        compose.type("Пароль", "password1")
        compose.tap("Войти")
        compose.awaitText("Anna")
        compose.mainClock.advanceTimeBy(5_000) // the snackbar that greets the user goes, uncovering the rows below
        // Tapping the name row opens the profile, where the loop below starts.
        compose.tap("Anna")
        // Each profile button opens a screen recognised by a title fragment, and back returns to
        // the profile for the next button.
        for ((button, title) in listOf("Мои друзья" to "Друзья (0)", "Моя семья" to "Семья", "Безопасность" to "Активные сеансы")) {
            compose.awaitText(button)
            compose.tap(button)
            compose.awaitText(title, substring = true)
            back()
        }
        // One more back leaves the profile for settings, recognised by its Аккаунт header.
        back()
        compose.awaitText("Аккаунт")
        // The bell in the settings top bar opens the notifications screen, which is empty for a
        // new account.
        compose.onNodeWithContentDescription("Уведомления").performClick()
        compose.awaitText("Уведомлений пока нет")
    }
}
