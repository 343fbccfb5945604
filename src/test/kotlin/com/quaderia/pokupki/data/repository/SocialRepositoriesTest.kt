/*
 * Exercises the app's friend, family, shared-list and notification repositories against a fresh
 * stub backend with two users. People registers users and returns their ids. The tests rely on the
 * app being signed in as whoever registered last, or as the first of the pair from friends().
 * switchTo signs the app in as the other user. device gives that user's API client and token for
 * acting from a second device. Event flows are collected in the runBlocking scope and cancelled
 * before the assertions. Fixed timeouts bound every wait on asynchronous delivery.
 */
package com.quaderia.pokupki.data.repository

import android.app.NotificationManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.model.ShoppingList
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.model.SocialRelationshipsDto
import com.quaderia.pokupki.service.PokupkiFirebaseMessagingService
import com.quaderia.pokupki.ui.People
import com.quaderia.pokupki.ui.data
import com.quaderia.pokupki.ui.navigation.NotificationDestinationResolver
import com.quaderia.pokupki.ui.navigation.Screen
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Friends, families, shared lists and notifications through the repositories of the app instance,
 * two users on the stand-in: the app signs in as one and then the other, or the other acts from a
 * second device.
 */
@RunWith(RobolectricTestRunner::class)
class SocialRepositoriesTest {
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()

    private val people = People(app)

    /** Anna's new family, which Boris joins from his other device; returns its id. */
    private suspend fun familyJoinedBy(boris: String): String {
        // createFamily must succeed, and its family id is kept for the invitation.
        val id = app.familyRepository.createFamily("Дом").data().family.id
        val invitation = app.familyRepository.inviteFriend(id, boris).data()
        // device returns an API client and a token, which are destructured to accept the
        // invitation as Boris outside the app.
        people.device("boris").let { (api, token) -> api.acceptFamilyInvitation(token, invitation.id).data() }
        return id
    }

    /** A new list of the signed-in user's, synced; returns its server id. */
    private suspend fun syncedList(title: String): String {
        // saveShoppingList returns the local id. syncNow pushes the list to the backend, which
        // gives it the server id read back here, and the !! fails if the sync did not assign one.
        val id = app.shoppingRepository.saveShoppingList(ShoppingList(title = title))
        app.syncEngine.syncNow()
        return app.shoppingRepository.getListById(id)!!.serverId!!
    }

    /** Collects a flow from now on, while the test runs. */
    private fun <T> CoroutineScope.collected(flow: Flow<T>): MutableList<T> =
        mutableListOf<T>().also { seen -> launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { seen += it } } }

    @Test
    fun aUserFoundBySearchAcceptsAFriendRequestAndBothSeeEachOther() = runBlocking {
        val boris = people.register("boris")
        val anna = people.register("anna")
        // A partial query must find exactly one user, Boris.
        val found = app.authRepository.searchUsers("bor").data().single()
        val request = app.friendRepository.sendFriendRequest(found.id).data()
        // Outgoing pending requests are keyed by the receiver's user id, with the request id as
        // value.
        assertEquals(mapOf(boris to request.id), app.friendRepository.getRelationships().data().outgoingPendingUserIds)

        people.switchTo("boris")
        val incoming = app.friendRepository.getIncomingRequests().data().single()
        assertEquals(anna, incoming.sender.id)
        app.friendRepository.acceptFriendRequest(incoming.id).data()
        // After acceptance, each side's friend list must hold exactly the other user, checked from
        // both sign-ins.
        assertEquals(listOf(anna), app.friendRepository.getFriends().data().map { it.friend.id })
        people.switchTo("anna")
        assertEquals(listOf(boris), app.friendRepository.getFriends().data().map { it.friend.id })
    }

    @Test
    fun anOwnerInvitesAFriendIntoHerFamilyAndHeJoins() = runBlocking {
        val (anna, boris) = people.friends()
        val family = app.familyRepository.createFamily("Дом").data().family
        app.familyRepository.inviteFriend(family.id, boris).data()

        people.switchTo("boris")
        // refreshFamily fetches the pending invitations that getIncomingInvitations then emits.
        app.familyRepository.refreshFamily()
        val invitation = app.familyRepository.getIncomingInvitations().first().single()
        assertEquals("Дом", invitation.familyName)
        app.familyRepository.acceptInvitation(invitation.id).data()
        assertEquals(family.id, app.familyRepository.getFamily().first()?.serverId)
        // Roles are compared as a set, so the member order does not matter.
        assertEquals(setOf(anna to "OWNER", boris to "MEMBER"), app.familyRepository.getMembers().first().map { it.userId to it.role }.toSet())
        // An accepted invitation must leave the pending list.
        assertTrue(app.familyRepository.getIncomingInvitations().first().isEmpty())
    }

    @Test
    fun aListSharedWithAFriendIsAcceptedAndHeTakesPartWithItsRole() = runBlocking {
        val (anna, boris) = people.friends()
        val listId = syncedList("Дача")
        app.sharedListRepository.shareList(listId, boris, "VIEWER").data()

        people.switchTo("boris")
        val shared = app.sharedListRepository
        // The refresh both returns the invitations and publishes them through incomingInvitations,
        // which the next line checks.
        val invitation = shared.refreshIncomingInvitations().data().single()
        assertEquals(invitation, shared.incomingInvitations.value.single())
        assertEquals(anna, invitation.sender.id)
        // Accepting returns the new participant, who must carry the role set at sharing time.
        assertEquals(boris to "VIEWER", shared.acceptInvitation(invitation.id).data().let { it.user.id to it.role })
        assertTrue(shared.incomingInvitations.value.isEmpty())
        // The owner must come first in the participant list, then the invitee.
        assertEquals(listOf(anna to "OWNER", boris to "VIEWER"), shared.getParticipants(listId).data().map { it.user.id to it.role })
        assertEquals("VIEWER", shared.getListAccess(listId).data().myRole)
        // The sync pulls the shared list into Boris's local database, where it is found by server
        // id.
        app.syncEngine.syncNow()
        assertEquals("Дача", app.shoppingRepository.getListByServerId(listId)?.title)
    }

    /** Anna, on her other device, befriends Boris (the app), invites him home and shares her list. */
    private suspend fun annaReachesBoris(boris: String, listId: String) {
        // Anna acts from her second device with her own token, while the app is Boris and accepts
        // her friend request.
        val (anna, token) = people.device("anna")
        val request = anna.sendFriendRequest(token, boris).data()
        app.friendRepository.acceptFriendRequest(request.id).data()
        anna.inviteFamilyMember(token, anna.createFamily(token, "Дом").data().family.id, boris).data()
        // Anna shares the list as EDITOR, so the three actions produce three notifications for
        // Boris.
        anna.shareList(token, listId, boris, "EDITOR").data()
    }

    @Test
    fun aFriendsNotificationsListEachOfTheseAndAreMarkedRead() = runBlocking {
        people.register("anna")
        val dacha = syncedList("Дача")
        annaReachesBoris(people.register("boris"), dacha)
        // Signed in afresh, no event of Anna's is still on its way to reload the list under the marks.
        people.switchTo("boris")
        val notifications = app.notificationRepository
        notifications.refreshNotifications().data()
        val listed = notifications.getNotifications().first()
        // Notifications are expected newest first, the reverse of the order Anna sent them.
        assertEquals(listOf("LIST_INVITATION", "FAMILY_INVITATION", "FRIEND_REQUEST"), listed.map { it.type })

        // The last entry is the oldest, the friend request. After it is marked read, 2 remain
        // unread.
        notifications.markAsRead(listed.last().id).data()
        assertEquals(2, notifications.getUnreadCount().first())
        // markAllAsRead reports only the two still-unread rows as updated.
        assertEquals(2, notifications.markAllAsRead().data()["updated"])
        // A fresh load from the server shows the read marks were kept server-side, not only
        // locally.
        notifications.refreshNotifications().data()
        assertTrue(notifications.getNotifications().first().all { it.isRead })
    }

    @Test
    fun aFriendsActionsReachTheEventFlowsWhileConnected() = runBlocking {
        people.register("anna")
        val dacha = syncedList("Дача")
        val boris = people.register("boris")
        // The collector starts undispatched, so it is subscribed before this call returns and
        // misses nothing after it.
        val friendEvents = collected(app.friendRepository.getFriendEvents())
        // The socket opens on its own after sign-in; a frame gets through once it is open.
        withTimeout(10_000) { while (friendEvents.isEmpty()) { backend.server.push(boris, """{"event":"friend:ping"}"""); delay(100) } }
        val familyEvents = collected(app.familyRepository.getFamilyEvents())
        val shareEvents = collected(app.sharedListRepository.listShareEvents)
        val notificationEvents = collected(app.notificationRepository.getNotificationEvents())

        annaReachesBoris(boris, dacha)
        withTimeout(10_000) {
            // The wait lasts until the share event, three notification events (one per action by
            // Anna) and the published invitation have all arrived.
            while (shareEvents.isEmpty() || notificationEvents.size < 3 || app.sharedListRepository.incomingInvitations.value.isEmpty()) delay(50)
        }
        // The collectors never complete on their own. Without this cancel, runBlocking would wait
        // for them forever.
        coroutineContext.cancelChildren()
        assertTrue(friendEvents.any { "friend:request" in it })
        // Only the family invitation reaches the family flow, and only the list share reaches the
        // share flow.
        assertEquals("FAMILY_INVITATION", familyEvents.single().type)
        assertEquals("SHARED_WITH_ME", shareEvents.single().type)
        assertEquals("Дача" to "Anna", shareEvents.single().let { it.listName to it.senderName })
    }

    @Test
    fun aPushMessageIsStoredAndPostedOpeningItsScreen() = runBlocking {
        val boris = people.register("boris")
        // Robolectric creates the messaging service and drives its lifecycle so that its callbacks
        // can be called directly.
        val service = Robolectric.setupService(PokupkiFirebaseMessagingService::class.java)
        service.onNewToken("fcm-1")
        // The new token is saved locally right away.
        assertEquals("fcm-1", app.notificationRepository.getSavedFcmToken())
        // Registering the token with the backend happens asynchronously, so the test polls the
        // backend's device table.
        withTimeout(10_000) { while (backend.server.social.devices["fcm-1"] == null) delay(50) }

        // The message is built from a data bundle with the keys the service reads.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("id", "n-1"); putString("type", "FRIEND_REQUEST"); putString("title", "Заявка в друзья")
            putString("body", "Анна хочет добавить вас в друзья"); putString("relatedEntityType", "FRIEND_REQUEST"); putString("relatedEntityId", "r-1")
        }))
        // The notification is stored asynchronously. The test waits for the first non-empty
        // emission, which must hold exactly one entry.
        val stored = withTimeout(10_000) { app.notificationRepository.getNotifications().first { it.isNotEmpty() } }.single()
        // The stored row belongs to the signed-in user, Boris, and starts unread.
        assertEquals(listOf("n-1", boris, "FRIEND_REQUEST", false), listOf(stored.id, stored.userId, stored.type, stored.isRead))
        // The shadow NotificationManager exposes what was posted, and exactly one notification
        // must be there.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Заявка в друзья", shadowOf(posted).contentTitle)
        // The content intent must resolve to the Friends screen, carrying the related entity id.
        val target = NotificationDestinationResolver.fromIntent(shadowOf(posted.contentIntent).savedIntent)!!
        assertEquals(Screen.Friends.route to "r-1", target.route to target.entityId)
    }

    @Test
    fun aFamilyInvitationOrAListShareForSomeoneNotAFriendIsRefused() = runBlocking {
        val boris = people.register("boris")
        people.register("anna")
        val family = app.familyRepository.createFamily("Дом").data().family
        // Anna and Boris are not friends here, so both the family invitation and the list share
        // must be refused.
        val invite = app.familyRepository.inviteFriend(family.id, boris) as AuthApiResult.Error
        assertEquals("NOT_FRIENDS" to "Пригласить в семью можно только друга", invite.code to invite.message)
        val share = app.sharedListRepository.shareList(syncedList("Дача"), boris) as AuthApiResult.Error
        assertEquals("NOT_FRIENDS", share.code)
    }

    @Test
    fun declinedCancelledAndRemovedFriendsLeaveNoneAndCrossedRequestsMakeFriendsAtOnce() = runBlocking {
        val boris = people.register("boris")
        val anna = people.register("anna")
        val (other, token) = people.device("boris")
        val friends = app.friendRepository
        // Boris declines the first request from his device.
        other.declineFriendRequest(token, friends.sendFriendRequest(boris).data().id).data()
        // Anna cancels the second request herself.
        assertEquals("CANCELLED", friends.cancelFriendRequest(friends.sendFriendRequest(boris).data().id).data().status)
        // After both, the relationships must equal an empty default DTO.
        assertEquals(SocialRelationshipsDto(), friends.getRelationships().data())
        // Asking someone who has already asked accepts their request, as the people search reads it.
        other.sendFriendRequest(token, anna).data()
        assertEquals("ACCEPTED", friends.sendFriendRequest(boris).data().status)
        assertEquals(listOf(boris), friends.getRelationships().data().friendUserIds)
        // Removing the friend must also empty Boris's friend list, which is checked from his
        // device.
        assertTrue(friends.removeFriend(boris).data())
        assertTrue(other.getFriends(token).data().isEmpty())
    }

    @Test
    fun renameTransferAndLeaveKeepTheStoredFamilyInStepWhileAnOwnerCannotLeave() = runBlocking {
        val (anna, boris) = people.friends()
        val families = app.familyRepository
        val id = familyJoinedBy(boris)
        families.renameFamily(id, "Дача").data()
        // A refresh the realtime events started may land just after; the stored name settles on the new one.
        withTimeout(5_000) { families.getFamily().first { it?.name == "Дача" } }
        // The owner is refused, and the stored family stays in place.
        val refused = families.leaveFamily(id) as AuthApiResult.Error
        assertEquals("OWNER_CANNOT_LEAVE", refused.code)
        assertEquals(id, families.getFamily().first()?.serverId)

        families.transferOwnership(id, boris).data()
        // After the transfer, the stored members must already show the swapped roles.
        assertEquals(mapOf(anna to "MEMBER", boris to "OWNER"), families.getMembers().first().associate { it.userId to it.role })
        families.leaveFamily(id).data()
        // Once Anna has left, the stored family and its members must be gone.
        assertEquals(null, families.getFamily().first())
        assertTrue(families.getMembers().first().isEmpty())
    }

    @Test
    fun anOwnerChangesARoleAndRemovesAParticipantAndADeclinedInvitationGoes() = runBlocking {
        val (_, boris) = people.friends()
        val shared = app.sharedListRepository
        val dacha = syncedList("Дача")
        val (other, token) = people.device("boris")
        // Boris accepts the first share from his device. The second share is left pending so that
        // he can decline it later.
        other.acceptListInvitation(token, shared.shareList(dacha, boris).data().id).data()
        shared.shareList(syncedList("Магазин"), boris, "VIEWER").data()
        assertEquals("VIEWER", shared.updateParticipantRole(dacha, boris, "VIEWER").data().role)
        assertEquals("VIEWER", other.getListAccess(token, dacha).data().myRole)
        assertTrue(shared.removeParticipant(dacha, boris).data())
        // Once Boris is removed, his access check on the list finds nothing.
        assertEquals("NOT_FOUND", (other.getListAccess(token, dacha) as AuthApiResult.Error).code)

        people.switchTo("boris")
        // The Дача share was already accepted, so the only pending invitation is for Магазин.
        val invitation = shared.refreshIncomingInvitations().data().single()
        assertEquals("Магазин", invitation.listTitle)
        assertEquals("DECLINED", shared.declineInvitation(invitation.id).data().status)
        // A declined invitation must leave the published list.
        assertTrue(shared.incomingInvitations.value.isEmpty())
    }

    @Test
    fun aListSharedWithTheFamilyReachesItsMembersAtTheFamilysRole() = runBlocking {
        val (_, boris) = people.friends()
        val id = familyJoinedBy(boris)
        val dacha = syncedList("Дача")
        // The member count is 2 because the family holds Anna and Boris.
        assertEquals(2, app.sharedListRepository.shareListWithFamily(dacha, id, role = "VIEWER").data().memberCount)

        people.switchTo("boris")
        // Boris gets the role given to the family share without any invitation of his own.
        assertEquals("VIEWER", app.sharedListRepository.getListAccess(dacha).data().myRole)
        // The sync brings the family-shared list into Boris's local database.
        app.syncEngine.syncNow()
        assertEquals("Дача", app.shoppingRepository.getListByServerId(dacha)?.title)
    }
}
