/*
 * Tests the family screen against a TestBackend, with People registering users, switching the
 * app's signed-in account and acting from other devices through their own API client and token.
 * Each test sets up friendships and families first, either through the app's familyRepository as
 * the signed-in user or through another device. It then mounts FamilyScreen alone and drives it,
 * asserting on the backend's in-memory social state through families, familyInvitations and
 * familyOf. Waits use the shared await, awaitText and awaitGone helpers. Dialog buttons are
 * matched only inside a dialog.
 */
package com.quaderia.pokupki.ui.family

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.People
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.awaitGone
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.data
import com.quaderia.pokupki.ui.tap
import com.quaderia.pokupki.ui.type
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    private val people = People(app)
    /**
     * A getter, so each access reads the server's current social state.
     */
    private val social get() = backend.server.social

    /** Family as its destination builds it. */
    private fun showFamily() = compose.setContent {
        PokupkiTheme { FamilyScreen(viewModel = viewModel(factory = FamilyViewModel.getFactory()), onBack = {}, onAddFriend = {}) }
    }

    /** Scrolls the screen to [text], once it is there. */
    private fun showItem(text: String) = compose.await {
        // performScrollToNode throws while the text is not yet in the list; runCatching turns that
        // throw into a false result, so await tries again.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Confirms the open dialog with its button [text]. */
    private fun confirm(text: String) {
        // First waits for the button to exist, because performClick on a missing node fails at
        // once. Restricting the match to dialog descendants keeps the same text elsewhere on
        // screen from being matched.
        compose.await { compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun anOwnerCreatesRenamesAndInvitesAFriendWhoJoins() = runBlocking<Unit> {
        // friends() returns two user ids. The first is the app's account, as the later assertion
        // on the members of a family the app created shows.
        val (anna, boris) = people.friends()
        // Waits for anna's realtime connection, so the join at the end of the test can reach the
        // screen without a reload.
        people.awaitRealtime(backend, anna)
        showFamily()
        compose.awaitText("Создать семью")
        compose.onNodeWithText("Создать семью").performClick()
        compose.type("Название", "Дом")
        confirm("Создать")
        compose.awaitText("Участники (1)")
        compose.onNodeWithContentDescription("Переименовать").performClick()
        compose.type("Название", "Дача")
        confirm("Сохранить")
        compose.awaitText("Дача")
        compose.tap("Пригласить друга")
        compose.awaitText("Boris")
        compose.onNodeWithText("Boris").performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitText("Приглашение отправлено")
        // Exactly one family and one invitation must exist on the server; single fails otherwise.
        val family = social.families.values.single()
        assertEquals("Дача", family.name)
        val invitation = social.familyInvitations.values.single()
        // The invitation targets this family and is addressed to boris.
        assertEquals(family.id to boris, invitation.targetId to invitation.receiver)
        // He joins from his device, and the owner's screen shows him as it happens.
        people.device("boris").let { (api, token) -> api.acceptFamilyInvitation(token, invitation.id).data() }
        compose.awaitText("Участники (2)")
    }

    @Test
    fun aFriendAcceptsTheInvitationAndJoins() = runBlocking<Unit> {
        val (anna, boris) = people.friends()
        // Created and invited as anna before the account switch, through the app's repository.
        val family = app.familyRepository.createFamily("Дом").data().family
        app.familyRepository.inviteFriend(family.id, boris).data()
        // From here the app is signed in as boris, so the screen shows the invitation waiting for
        // him.
        people.switchTo("boris")
        showFamily()
        compose.awaitText("Приглашения в семью")
        compose.onNodeWithText("Принять").performClick()
        compose.awaitText("Boris (вы)")
        compose.onNodeWithText("Участники (2)").assertExists()
        // The server agrees that both are members.
        assertEquals(setOf(anna, boris), social.families.getValue(family.id).members.keys)
    }

    @Test
    fun theOwnerHandsTheFamilyOverAndThenLeavesIt() = runBlocking<Unit> {
        val (anna, boris) = people.friends()
        val id = app.familyRepository.createFamily("Дом").data().family.id
        val invitation = app.familyRepository.inviteFriend(id, boris).data()
        // Boris has already joined before the screen mounts, so anna's first load shows him.
        people.device("boris").let { (api, token) -> api.acceptFamilyInvitation(token, invitation.id).data() }
        showFamily()
        compose.awaitText("Boris")
        compose.onNodeWithContentDescription("Передать владение").performClick()
        confirm("Передать")
        // Now a member, she may only leave, at the bottom, once the message over it is gone.
        compose.awaitText("Владение семьёй передано Boris")
        // Moving the test clock 5 seconds forward lets the message time out; awaitGone then
        // confirms it has left.
        compose.mainClock.advanceTimeBy(5_000)
        compose.awaitGone("Владение семьёй передано Boris")
        showItem("Покинуть семью")
        compose.onNodeWithText("Покинуть семью").performClick()
        confirm("Покинуть")
        compose.awaitText("У вас пока нет семьи")
        val family = social.families.getValue(id)
        // Boris is now the owner and the only member, and anna belongs to no family.
        assertEquals(boris to setOf(boris), family.ownerId to family.members.keys)
        assertEquals(null, social.familyOf(anna))
    }

    @Test
    fun aFriendWhoHasAFamilyOfHisOwnIsNotInvited() = runBlocking<Unit> {
        people.friends()
        // Boris already has a family of his own, which is why the invitation is refused.
        people.device("boris").let { (api, token) -> api.createFamily(token, "Дача").data() }
        // Hers is made on her other device: the screen shows it once its first load is done, so
        // the end of that load, which clears the screen's message, can't come after the refusal.
        people.device("anna").let { (api, token) -> api.createFamily(token, "Дом").data() }
        showFamily()
        compose.awaitText("Пригласить друга")
        compose.tap("Пригласить друга")
        compose.awaitText("Boris")
        // The refusal shows for a few seconds: the clock moves on only frame by frame, so it is seen.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Boris").performSemanticsAction(SemanticsActions.OnClick)
        compose.await { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText("Этот пользователь уже состоит в семье").fetchSemanticsNodes().isNotEmpty() }
        // The refusal left no invitation on the server.
        assertTrue(social.familyInvitations.isEmpty())
    }
}
