/*
 * Tests the notification centre against a TestBackend. Before each test, anna and boris act from
 * their own devices to produce four notifications for boris: a friend request, a family
 * invitation, an ownership transfer and anna leaving. The app is then switched to boris. The
 * screen is mounted with navigation callbacks that record routes into opened, and tests check the
 * unread count shown, the readAt values on the server, and the recorded routes.
 */
package com.quaderia.pokupki.ui.notifications

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.People
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.data
import com.quaderia.pokupki.ui.navigation.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationCenterScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    private val people = People(app)
    /**
     * Routes in the order the screen's navigation callbacks fired.
     */
    private val opened = mutableListOf<String>()
    /**
     * Set to boris's id in setup and used to find his notifications on the server.
     */
    private var boris = ""

    /**
     * Anna befriends Boris, invites him into her family and, once he has joined, hands it over to
     * him and leaves, each from a device of theirs: he is told of the request, the invitation, the
     * ownership and her leaving.
     */
    @Before
    fun annaReachesBoris() = runBlocking<Unit> {
        people.register("anna")
        boris = people.register("boris")
        // The app is signed out meanwhile: a refresh that an event started could otherwise still
        // be under way when he taps, and store a notification unread again after he has read it.
        app.authRepository.logout()
        // The device clients act without the app's session, which is signed out at this point.
        val (anna, token) = people.device("anna")
        val (borisDevice, borisToken) = people.device("boris")
        // Anna sends the request and boris accepts it by its returned id.
        borisDevice.acceptFriendRequest(borisToken, anna.sendFriendRequest(token, boris).data().id).data()
        val family = anna.createFamily(token, "Дом").data().family.id
        // Anna invites boris into the family she just made, and he accepts the invitation by its
        // id.
        borisDevice.acceptFamilyInvitation(borisToken, anna.inviteFamilyMember(token, family, boris).data().id).data()
        // Ownership passes to boris before anna leaves, so he is the owner when she goes.
        anna.transferFamilyOwnership(token, family, boris).data()
        anna.leaveFamily(token, family).data()
        // Signs the app in as boris, the one with the notifications.
        people.switchTo("boris")
    }

    /** The notification centre as its route builds it; each way out records where it leads. */
    private fun showNotifications() = compose.setContent {
        PokupkiTheme {
            NotificationCenterScreen(
                viewModel(factory = NotificationCenterViewModel.factory), onBack = {},
                onOpenFriends = { opened += Screen.Friends.route }, onOpenFamily = { opened += Screen.Family.route },
                onOpenList = { opened += "${Screen.Main.route}/$it" }
            )
        }
    }

    /** Scrolls the list to the notification titled [title], once it is there. */
    private fun showItem(title: String) = compose.await {
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title)) }.isSuccess
    }

    /**
     * single fails unless exactly one notification of that type belongs to boris; the result is
     * true once it has a readAt.
     */
    private fun readOnServer(type: String) = backend.server.social.notifications.single { it.userId == boris && it.type == type }.readAt != null

    @Test
    fun listsWhatHappenedAndMarksOneThenAllRead() {
        showNotifications()
        // All four notifications start unread.
        compose.awaitText("Непрочитанных: 4")
        listOf("Заявка в друзья", "Приглашение в семью", "Вы теперь владелец семьи", "Участник покинул семью")
            .forEach(::showItem)
        showItem("Приглашение в семью")
        // Picks the mark-read button inside the invitation's item, since each item has one.
        compose.onNode(hasContentDescription("Отметить прочитанным") and hasAnyAncestor(hasText("Приглашение в семью"))).performClick()
        compose.awaitText("Непрочитанных: 3")
        compose.await { readOnServer("FAMILY_INVITATION") }
        // Only the marked notification is read on the server.
        assertTrue(!readOnServer("FRIEND_REQUEST"))

        compose.onNodeWithContentDescription("Прочитать все").performClick()
        // The unread label disappears once the count reaches 0; a substring match catches it with
        // any count.
        compose.await { compose.onAllNodesWithText("Непрочитанных", substring = true).fetchSemanticsNodes().isEmpty() }
        // Every one of boris's notifications now has readAt set on the server.
        compose.await { backend.server.social.notifications.filter { it.userId == boris }.all { it.readAt != null } }
    }

    @Test
    fun openingANotificationLeadsToItsScreen() {
        showNotifications()
        compose.awaitText("Непрочитанных: 4")
        showItem("Заявка в друзья")
        // Opening the friend request marks it read, so the count goes from 4 to 3, and records the
        // friends route.
        compose.onNodeWithText("Заявка в друзья").performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitText("Непрочитанных: 3")
        showItem("Вы теперь владелец семьи")
        compose.onNodeWithText("Вы теперь владелец семьи").performSemanticsAction(SemanticsActions.OnClick)
        // Each notification led to its own screen, in the order opened.
        assertEquals(listOf(Screen.Friends.route, Screen.Family.route), opened)
        compose.awaitText("Непрочитанных: 2")
    }
}
