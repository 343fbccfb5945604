/*
 * Tests the friends screen against a TestBackend. Users are registered through People, requests
 * are sent from other users' devices or from the app's friendRepository, and FriendsScreen is then
 * driven to accept, decline, cancel and remove. The tests rely on the most recently registered
 * user being the app's account: boris receives in the first two tests and anna sends in the third.
 * Tabs are opened by labels that include a count, such as "Заявки (1)", so opening a tab also
 * checks its count. Results are read back from the server's social state.
 */
package com.quaderia.pokupki.ui.friends

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.People
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.data
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    private val people = People(app)
    private val social get() = backend.server.social

    /** Friends as its destination builds it. */
    private fun showFriends() = compose.setContent {
        PokupkiTheme { FriendsScreen(viewModel = viewModel(factory = FriendsViewModel.getFactory()), onBack = {}, onAddFriend = {}) }
    }

    /**
     * Waits for the text first, because the label with its count may appear only after loading.
     */
    private fun open(text: String) {
        compose.awaitText(text)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun anIncomingRequestIsAcceptedAndTheSenderIsAFriend() = runBlocking<Unit> {
        val anna = people.register("anna")
        val boris = people.register("boris")
        people.device("anna").let { (api, token) -> api.sendFriendRequest(token, boris).data() }
        showFriends()
        open("Заявки (1)")
        compose.awaitText("Anna")
        compose.onNodeWithText("Принять").performClick()
        // Accepting removes the request, so the tab count drops to 0.
        compose.awaitText("Заявки (0)")
        open("Друзья (1)")
        compose.awaitText("Anna")
        assertNotNull(social.friendship(anna, boris))
    }

    @Test
    fun anIncomingRequestIsDeclinedAndAnOutgoingOneCancelled() = runBlocking<Unit> {
        val vera = people.register("vera")
        people.register("anna")
        val boris = people.register("boris")
        people.device("anna").let { (api, token) -> api.sendFriendRequest(token, boris).data() }
        // Sent as the app's account, boris, so Vera's request appears as outgoing.
        app.friendRepository.sendFriendRequest(vera).data()
        showFriends()
        open("Заявки (1)")
        compose.awaitText("Anna")
        compose.onNodeWithText("Отклонить").performClick()
        compose.awaitText("Входящих заявок нет")
        open("Исходящие (1)")
        compose.awaitText("Vera")
        compose.onNodeWithText("Отменить").performClick()
        compose.awaitText("Исходящих заявок нет")
        // Both requests stay on the server, with statuses set by the decline and the cancel.
        assertEquals(mapOf(boris to "DECLINED", vera to "CANCELLED"), social.friendRequests.values.associate { it.receiver to it.status })
    }

    @Test
    fun aFriendIsRemovedOnceConfirmed() = runBlocking<Unit> {
        val boris = people.register("boris")
        val anna = people.register("anna")
        val request = app.friendRepository.sendFriendRequest(boris).data()
        // Boris accepts on his device, so they are friends before the screen loads.
        people.device("boris").let { (api, token) -> api.acceptFriendRequest(token, request.id).data() }
        showFriends()
        compose.awaitText("Boris")
        compose.onNodeWithText("Удалить").performClick()
        compose.awaitText("Удалить из друзей?")
        // The row button and the dialog's confirm share the text; the dialog-ancestor match picks
        // the confirm.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        compose.awaitText("У вас пока нет друзей")
        assertNull(social.friendship(anna, boris))
    }
}
