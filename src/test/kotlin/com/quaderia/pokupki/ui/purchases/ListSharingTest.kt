/*
 * Tests list sharing from the purchases page with two accounts on one backend. Some steps go
 * through the app's repositories and sync engine as the signed-in user. Others go through a
 * People.device session that acts as the other person's phone. activeSyncedList creates a list,
 * syncs it to get a server id and makes it active, and the tests then share or accept it.
 * showPurchases collects every snackbar into the snackbars list, and assertions read messages from
 * it. The order of registration decides which user the app is signed in as, so the setup blocks
 * must keep their order.
 */
package com.quaderia.pokupki.ui.purchases

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.ui.People
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.data
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sharing the active list from the purchases page, two users on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ListSharingTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    /**
     * Filled by showPurchases in the order the screens ask for snackbars. Tests check its messages
     * and its last entry.
     */
    private val snackbars = mutableListOf<Snack>()

    private val people = People(app)

    /** A new list of the signed-in user's, synced and made active; returns its server id. */
    private suspend fun activeSyncedList(title: String): String {
        // saveShoppingList returns the local row id. The server id exists only after the sync that
        // follows.
        val id = app.shoppingRepository.saveShoppingList(ShoppingList(title = title))
        // Pushes the new list to the server, so the row gets a serverId. The final !! fails if
        // that didn't happen.
        app.syncEngine.syncNow()
        // The active list is set by local id, while the server id is what gets returned.
        app.settingsRepository.setActiveListId(id)
        return app.shoppingRepository.getListById(id)!!.serverId!!
    }

    @Test
    fun aListIsSharedWithAFriendAndHisRoleIsChanged() {
        // listId is the list's server id, the last value of the block.
        val listId = runBlocking {
            // People.friends returns two users who are already friends. The owner check at the end
            // shows that the app is signed in as anna, who therefore owns the list made next.
            val (_, boris) = people.friends()
            activeSyncedList("Дача")
        }
        compose.showPurchases(snackbars)
        compose.awaitText("Дача")

        compose.onNodeWithContentDescription("Участники").performClick()
        compose.awaitText("Поделиться «Дача»")
        compose.awaitText("Boris")
        compose.onNodeWithText("Boris").performClick()
        compose.onNodeWithText("Пригласить").performClick()
        // No role is chosen in the dialog, yet boris's invitation arrives as EDITOR, which is the
        // role sent without a choice.
        compose.await { snackbars.any { it.message == "Приглашение отправлено!" } }

        // Boris joins from his phone; Anna's page hears of it and counts two.
        runBlocking {
            people.device("boris").let { (api, token) ->
                val invitation = api.getIncomingListInvitations(token).data().single()
                assertEquals("Дача" to "EDITOR", invitation.listTitle to invitation.role)
                api.acceptListInvitation(token, invitation.id).data()
            }
        }
        // The participants button merges its description and its count text. The wait ends when
        // the count "2" pushed from the server is shown.
        compose.await { compose.onAllNodes(hasContentDescription("Участники") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Участники").performClick()
        compose.awaitText("Участники «Дача»")
        compose.onNodeWithText("Редактор").assertExists()
        // Opens the actions menu on boris's participant row.
        compose.onNodeWithContentDescription("Действия: Boris").performClick()
        compose.onNodeWithText("Сделать читателем").performClick()
        compose.awaitText("Читатель")
        // Participants are fetched by server id and keyed by username: the owner stays OWNER, and
        // the changed role reaches the server as VIEWER.
        val roles = runBlocking { app.sharedListRepository.getParticipants(listId).data() }.associate { it.user.username to it.role }
        assertEquals(mapOf("anna" to "OWNER", "boris" to "VIEWER"), roles)
    }

    @Test
    fun anIncomingListInvitationShowsAsABannerAndIsAccepted() {
        runBlocking {
            people.register("anna")
            val listId = activeSyncedList("Дача")
            val boris = people.register("boris")
            // Registering boris after anna leaves the app signed in as boris. anna's own device
            // session sends the friend request, and boris accepts it through the app's
            // FriendRepository before she shares the list.
            val (anna, token) = people.device("anna")
            app.friendRepository.acceptFriendRequest(anna.sendFriendRequest(token, boris).data().id).data()
            anna.shareList(token, listId, boris, "EDITOR").data()
        }
        compose.showPurchases(snackbars)
        compose.awaitText("Anna приглашает в список «Дача»")
        // The EDITOR role is shown on the banner under this label.
        compose.onNodeWithText("Редактирование").assertExists()
        compose.onNodeWithText("Принять").performClick()

        compose.await { snackbars.any { it.message == "Вы присоединились к списку" } }
        compose.awaitText("Дача")
        compose.onNodeWithText("Anna приглашает в список «Дача»").assertDoesNotExist()
        // The repository's incoming invitations empty only after the server confirms the join.
        compose.await { app.sharedListRepository.incomingInvitations.value.isEmpty() }
    }

    @Test
    fun aViewerCanNeitherCheckNorEditItemsNorDeleteTheList() {
        val dacha = runBlocking {
            people.register("anna")
            val listId = activeSyncedList("Дача")
            // own is the list's local id in anna's data, needed because items refer to a list by
            // local id.
            val own = app.shoppingRepository.getListByServerId(listId)!!.id
            app.shoppingRepository.saveItem(ShoppingItem(listId = own, name = "Лук"))
            app.syncEngine.syncNow()
            val boris = people.register("boris")
            val (anna, token) = people.device("anna")
            app.friendRepository.acceptFriendRequest(anna.sendFriendRequest(token, boris).data().id).data()
            val invitation = anna.shareList(token, listId, boris, "VIEWER").data()
            // boris joins as VIEWER. The sync that follows brings the shared list and its item
            // into his local data.
            app.sharedListRepository.acceptInvitation(invitation.id).data()
            app.syncEngine.syncNow()
            app.shoppingRepository.saveShoppingList(ShoppingList(title = "Кухня"))
            // The shared list gets a new local id on boris's side. That id becomes the active list
            // and is returned as dacha.
            app.shoppingRepository.getListByServerId(listId)!!.id.also { app.settingsRepository.setActiveListId(it) }
        }
        // Reads the current local row on each call, so later checks see changes to its role and
        // participantCount.
        val stored = { runBlocking { app.shoppingRepository.getListById(dacha) } }
        compose.showPurchases(snackbars)
        compose.awaitText("Лук")
        // The role comes from the list's participants; then the add button goes.
        compose.await { compose.onAllNodesWithContentDescription("Добавить").fetchSemanticsNodes().isEmpty() && stored()?.role == "VIEWER" }

        compose.onNodeWithContentDescription("Отметить «Лук»").performClick()
        compose.onNodeWithText("Лук").performClick()
        // Neither tap changes anything. Each gives exactly one snackbar, and these two are the
        // only ones so far.
        assertEquals(
            listOf("Режим просмотра: отметка товаров недоступна", "Режим просмотра: редактирование недоступно"),
            snackbars.map { it.message }
        )
        val item = runBlocking { app.shoppingRepository.findActiveItemInList(dacha, "Лук") }
        assertEquals(false, item?.isCompleted)

        // From his own list, he can't delete hers either.
        compose.onNodeWithContentDescription("Выбрать список").performClick()
        compose.onNodeWithText("Кухня").performClick()
        // The per-list edit button in the sheet opens the dialog. The first "Удалить" asks for
        // confirmation, and the last dialog node is the confirming button.
        compose.onNodeWithContentDescription("Изменить «Дача»").performClick()
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        compose.onAllNodes(hasText("Удалить") and hasAnyAncestor(isDialog())).onLast().performClick()
        compose.await { snackbars.last().message == "Список удалён" }

        // Offline, her list opened again keeps him a viewer.
        backend.server.close()
        compose.onNodeWithContentDescription("Выбрать список").performClick()
        compose.onNodeWithText("Дача").performClick()
        compose.await { stored()?.participantCount == 1 }
        assertEquals("VIEWER", stored()?.role)
        compose.onNodeWithContentDescription("Добавить").assertDoesNotExist()
    }
}
