/*
 * Stand-in backend, social part: friends (requests, accept, decline, cancel, removal,
 * relationships), families (create, rename, delete, leave, invite a friend, accept or decline,
 * remove a member, transfer ownership), list sharing (with a friend by invitation, or with a family
 * by role and access mode; participants, roles, removal, access), the notifications these actions
 * make (list, mark read, mark all read) and device tokens. Lists are those the sync routes hold;
 * whoever a list is shared with is let into it there. Every change is pushed as a realtime
 * frame to the users it concerns: {"event":"friend:…"|"family:…"|"list:share"|"list:participant"
 * |"notification:new","type":…,"listId","listName","senderId","senderName","senderAvatar",
 * "targetUserId","familyId","message","timestamp"}.
 */
package stub.backend

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The social state of one server, in memory. */
class Social {
    class FriendRequest(val id: String, val sender: String, val receiver: String, val createdAt: String) {
        var status = "PENDING"
    }

    class Friendship(val id: String, val users: Set<String>, val createdAt: String)

    class Member(val id: String, var role: String, val joinedAt: String)

    class Family(val id: String, var name: String, var ownerId: String, val createdAt: String) {
        var updatedAt = createdAt
        val members = LinkedHashMap<String, Member>()
    }

    /** An invitation into a family or a list (targetId), with the role offered in a list. */
    class Invitation(val id: String, val targetId: String, val sender: String, val receiver: String, val role: String, val createdAt: String) {
        var status = "PENDING"
        var respondedAt: String? = null

        fun respond(status: String) = apply { this.status = status; respondedAt = now() }
    }

    /** A list's access for a family: everyone at [role], or only [memberAccess] (user to role). */
    class FamilyShare(val familyId: String, var role: String, var accessMode: String, var memberAccess: Map<String, String>)

    class SharedList(val id: String, val ownerId: String, val createdAt: String) {
        val participants = LinkedHashMap<String, Member>()
        var family: FamilyShare? = null
    }

    class Notification(val id: String, val userId: String, val type: String, val title: String, val body: String,
                       val entityType: String?, val entityId: String?, val createdAt: String) {
        var readAt: String? = null
    }

    val friendRequests = LinkedHashMap<String, FriendRequest>()
    val friendships = LinkedHashMap<String, Friendship>()
    val families = LinkedHashMap<String, Family>()
    val familyInvitations = LinkedHashMap<String, Invitation>()
    val lists = HashMap<String, SharedList>()
    val listInvitations = LinkedHashMap<String, Invitation>()
    val notifications = ArrayList<Notification>()
    /** Registered push tokens: token to its DeviceTokenDto JSON. */
    val devices = LinkedHashMap<String, JsonObject>()

    fun friendship(a: String, b: String): Friendship? = friendships.values.firstOrNull { it.users == setOf(a, b) }

    fun familyOf(userId: String): Family? = families.values.firstOrNull { userId in it.members }

    /** The role a user has in a list through its family share, if any. */
    fun familyRole(list: SharedList, userId: String): String? {
        val share = list.family ?: return null
        if (families[share.familyId]?.members?.containsKey(userId) != true) return null
        return if (share.accessMode == "ALL_FAMILY") share.role else share.memberAccess[userId]
    }

    fun roleIn(list: SharedList, userId: String): String? =
        if (list.ownerId == userId) "OWNER" else list.participants[userId]?.role ?: familyRole(list, userId)

    /** Everyone who may see a list: its owner, its participants and the family members let in. */
    fun listMembers(listId: String): Set<String> {
        val list = lists[listId] ?: return emptySet()
        val family = list.family?.let { families[it.familyId] }?.members?.keys.orEmpty()
        return setOf(list.ownerId) + list.participants.keys + family.filter { familyRole(list, it) != null }
    }
}

private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")

/** ISO-8601 UTC at a fixed width, so that the app's text ordering is time ordering. */
private fun now(): String = ZonedDateTime.now(ZoneOffset.UTC).format(stamp)

private fun id(): String = UUID.randomUUID().toString()

private val LIST_ROLES = setOf("EDITOR", "VIEWER")

fun StubBackend.socialRoutes() {
    val social = this.social
    val sync = syncStore

    fun user(id: String) = accounts.publicUser(id)

    /** A list as its owner synced it, unless deleted; the server knows lists only from sync. */
    fun synced(listId: String): SyncStore.Entity? =
        sync.changes.lastOrNull { it.entity.type == "LIST" && it.entity.id == listId }?.entity?.takeUnless { it.deleted }

    fun title(listId: String): String? = synced(listId)?.state?.get("title")?.jsonPrimitive?.contentOrNull

    fun name(id: String) = accounts.user(id).displayName

    /** Shows each list, through sync, to exactly the people it is shared with now. */
    fun syncAccess(lists: Collection<Social.SharedList>) = lists.forEach { list ->
        val members = social.listMembers(list.id) - list.ownerId
        val had = sync.participants[list.id].orEmpty().toSet()
        sync.participants[list.id]?.removeAll(had - members)
        (members - had).forEach { sync.addParticipant(list.id, it) }
    }

    fun familyLists(f: Social.Family) = social.lists.values.filter { it.family?.familyId == f.id }

    /** Sends one realtime frame, in the shape ListShareEventDto reads, to each of [to]. */
    fun event(to: Collection<String>, event: String, type: String, actor: String, listId: String? = null,
              familyId: String? = null, target: String? = null) {
        val frame = buildJsonObject {
            put("event", event); put("type", type); put("listId", listId.orEmpty())
            put("listName", listId?.let(::title).orEmpty())
            put("senderId", actor); put("senderName", name(actor)); put("senderAvatar", accounts.user(actor).avatarUrl)
            put("targetUserId", target); put("familyId", familyId); put("message", "")
            put("timestamp", System.currentTimeMillis())
        }.toString()
        to.toSet().forEach { push(it, frame) }
    }

    fun notificationJson(n: Social.Notification) = buildJsonObject {
        put("id", n.id); put("userId", n.userId); put("type", n.type); put("title", n.title); put("body", n.body)
        put("relatedEntityType", n.entityType); put("relatedEntityId", n.entityId)
        put("isRead", n.readAt != null); put("createdAt", n.createdAt); put("readAt", n.readAt)
    }

    /** Stores a notification for a user and tells their devices. */
    fun notify(userId: String, type: String, title: String, body: String, entityType: String?, entityId: String?) {
        val n = Social.Notification(id(), userId, type, title, body, entityType, entityId, now())
        social.notifications += n
        push(userId, buildJsonObject { put("event", "notification:new"); put("notificationId", n.id) }.toString())
    }

    // ── Friends ──

    fun requestJson(r: Social.FriendRequest) = buildJsonObject {
        put("id", r.id); put("sender", user(r.sender)); put("receiver", user(r.receiver)); put("status", r.status); put("createdAt", r.createdAt)
    }

    fun friendshipJson(f: Social.Friendship, me: String) = buildJsonObject {
        put("id", f.id); put("friend", user(f.users.first { it != me })); put("createdAt", f.createdAt)
    }

    fun pending(filter: (Social.FriendRequest) -> Boolean) = social.friendRequests.values.filter { it.status == "PENDING" && filter(it) }

    fun befriend(r: Social.FriendRequest): Social.Friendship {
        r.status = "ACCEPTED"
        val friendship = Social.Friendship(id(), setOf(r.sender, r.receiver), now())
        social.friendships[friendship.id] = friendship
        notify(r.sender, "FRIEND_REQUEST_ACCEPTED", "Заявка принята", "${name(r.receiver)} теперь ваш друг", "USER", r.receiver)
        event(listOf(r.sender, r.receiver), "friend:accepted", "FRIEND_ACCEPTED", r.receiver, target = r.sender)
        return friendship
    }

    /** A pending request the caller may act on as its [side] ("receiver" or "sender"). */
    fun request(call: Call, side: String): Social.FriendRequest =
        social.friendRequests[call.param("id")]
            ?.takeIf { it.status == "PENDING" && (if (side == "sender") it.sender else it.receiver) == call.user }
            ?: throw ApiFailure(404, "REQUEST_NOT_FOUND", "Заявка не найдена")

    route("GET", "friends") { call ->
        StubBackend.ok(JsonArray(social.friendships.values.filter { call.user in it.users }.map { friendshipJson(it, call.user) }))
    }

    route("GET", "friends/requests/incoming") { call -> StubBackend.ok(JsonArray(pending { it.receiver == call.user }.map(::requestJson))) }

    route("GET", "friends/requests/outgoing") { call -> StubBackend.ok(JsonArray(pending { it.sender == call.user }.map(::requestJson))) }

    route("GET", "friends/relationships") { call ->
        val me = call.user
        StubBackend.ok(buildJsonObject {
            put("friendUserIds", JsonArray(social.friendships.values.filter { me in it.users }.map { JsonPrimitive(it.users.first { u -> u != me }) }))
            put("outgoingPendingUserIds", JsonObject(pending { it.sender == me }.associate { it.receiver to JsonPrimitive(it.id) }))
            put("incomingPendingUserIds", JsonObject(pending { it.receiver == me }.associate { it.sender to JsonPrimitive(it.id) }))
        })
    }

    route("POST", "friends/requests") { call ->
        val me = call.user
        val receiver = call.require("receiverId")
        if (receiver == me) throw ApiFailure(400, "CANNOT_FRIEND_SELF", "Нельзя добавить в друзья самого себя")
        accounts.user(receiver)
        if (social.friendship(me, receiver) != null) throw ApiFailure(409, "ALREADY_FRIENDS", "Вы уже друзья")
        if (pending { it.sender == me && it.receiver == receiver }.isNotEmpty()) {
            throw ApiFailure(409, "REQUEST_ALREADY_SENT", "Заявка уже отправлена")
        }
        // A request to someone who already asked the caller accepts theirs.
        pending { it.sender == receiver && it.receiver == me }.firstOrNull()?.let { befriend(it); return@route StubBackend.ok(requestJson(it)) }
        val request = Social.FriendRequest(id(), me, receiver, now())
        social.friendRequests[request.id] = request
        notify(receiver, "FRIEND_REQUEST", "Заявка в друзья", "${name(me)} хочет добавить вас в друзья", "FRIEND_REQUEST", request.id)
        event(listOf(receiver, me), "friend:request", "FRIEND_REQUEST", me, target = receiver)
        StubBackend.ok(requestJson(request))
    }

    route("POST", "friends/requests/{id}/accept") { call -> StubBackend.ok(friendshipJson(befriend(request(call, "receiver")), call.user)) }

    route("POST", "friends/requests/{id}/decline") { call ->
        val r = request(call, "receiver").apply { status = "DECLINED" }
        event(listOf(r.sender, r.receiver), "friend:declined", "FRIEND_DECLINED", r.receiver, target = r.sender)
        StubBackend.ok(requestJson(r))
    }

    route("POST", "friends/requests/{id}/cancel") { call ->
        val r = request(call, "sender").apply { status = "CANCELLED" }
        event(listOf(r.sender, r.receiver), "friend:cancelled", "FRIEND_CANCELLED", r.sender, target = r.receiver)
        StubBackend.ok(requestJson(r))
    }

    route("DELETE", "friends/{friendId}") { call ->
        val friend = call.param("friendId")
        val friendship = social.friendship(call.user, friend) ?: throw ApiFailure(404, "FRIEND_NOT_FOUND", "Этот пользователь не в друзьях")
        social.friendships.remove(friendship.id)
        event(listOf(call.user, friend), "friend:removed", "FRIEND_REMOVED", call.user, target = friend)
        StubBackend.ok(JsonPrimitive(true))
    }

    // ── Families ──

    fun familyJson(f: Social.Family, me: String) = buildJsonObject {
        put("id", f.id); put("name", f.name); put("ownerId", f.ownerId); put("avatarUrl", JsonNull)
        put("myRole", f.members[me]?.role ?: "MEMBER"); put("memberCount", f.members.size)
        put("createdAt", f.createdAt); put("updatedAt", f.updatedAt)
    }

    fun detailJson(f: Social.Family, me: String) = buildJsonObject {
        put("family", familyJson(f, me))
        put("members", JsonArray(f.members.map { (userId, m) ->
            buildJsonObject { put("id", m.id); put("familyId", f.id); put("user", user(userId)); put("role", m.role); put("joinedAt", m.joinedAt) }
        }))
    }

    fun invitationJson(i: Social.Invitation) = buildJsonObject {
        put("id", i.id); put("familyId", i.targetId); put("familyName", social.families[i.targetId]?.name.orEmpty())
        put("sender", user(i.sender)); put("receiver", user(i.receiver)); put("status", i.status)
        put("createdAt", i.createdAt); put("respondedAt", i.respondedAt)
    }

    /** The family of the path, which the caller must belong to (and own, when [owner]). */
    fun family(call: Call, owner: Boolean = false): Social.Family {
        val f = social.families[call.param("id")]?.takeIf { call.user in it.members }
            ?: throw ApiFailure(404, "FAMILY_NOT_FOUND", "Семья не найдена")
        if (owner && f.ownerId != call.user) throw ApiFailure(403, "FORBIDDEN", "Это может только владелец семьи")
        return f
    }

    fun familyEvent(f: Social.Family, extra: Collection<String>, event: String, type: String, actor: String, target: String? = null) =
        event(f.members.keys + extra, event, type, actor, familyId = f.id, target = target)

    fun notInFamily(userId: String, message: String) {
        if (social.familyOf(userId) != null) throw ApiFailure(409, "ALREADY_IN_FAMILY", message)
    }

    route("GET", "families/current") { call ->
        StubBackend.ok(social.familyOf(call.user)?.let { detailJson(it, call.user) } ?: JsonNull)
    }

    route("POST", "families") { call ->
        val name = call.require("name").trim()
        notInFamily(call.user, "Вы уже состоите в семье")
        val f = Social.Family(id(), name, call.user, now())
        f.members[call.user] = Social.Member(id(), "OWNER", f.createdAt)
        social.families[f.id] = f
        StubBackend.ok(detailJson(f, call.user))
    }

    route("PATCH", "families/{id}") { call ->
        val f = family(call, owner = true)
        f.name = call.require("name").trim()
        f.updatedAt = now()
        familyEvent(f, emptyList(), "family:updated", "FAMILY_UPDATED", call.user)
        StubBackend.ok(familyJson(f, call.user))
    }

    route("DELETE", "families/{id}") { call ->
        val f = family(call, owner = true)
        social.families.remove(f.id)
        social.familyInvitations.values.removeIf { it.targetId == f.id }
        val lists = familyLists(f)
        lists.forEach { it.family = null }
        syncAccess(lists)
        f.members.keys.filter { it != call.user }.forEach {
            notify(it, "FAMILY_DELETED", "Семья удалена", "${name(call.user)} удалил(а) семью «${f.name}»", "FAMILY", f.id)
        }
        familyEvent(f, emptyList(), "family:deleted", "FAMILY_DELETED", call.user)
        StubBackend.ok(JsonPrimitive(true))
    }

    route("POST", "families/{id}/leave") { call ->
        val f = family(call)
        if (f.ownerId == call.user) throw ApiFailure(400, "OWNER_CANNOT_LEAVE", "Владелец не может покинуть семью: передайте права или удалите её")
        f.members.remove(call.user)
        syncAccess(familyLists(f))
        notify(f.ownerId, "FAMILY_MEMBER_LEFT", "Участник покинул семью", "${name(call.user)} покинул(а) семью «${f.name}»", "FAMILY", f.id)
        familyEvent(f, listOf(call.user), "family:member_left", "PARTICIPANT_LEFT", call.user, call.user)
        StubBackend.ok(JsonPrimitive(true))
    }

    route("DELETE", "families/{id}/members/{userId}") { call ->
        val f = family(call, owner = true)
        val target = call.param("userId")
        if (target == call.user) throw ApiFailure(400, "OWNER_CANNOT_LEAVE", "Нельзя исключить самого себя")
        f.members.remove(target) ?: throw ApiFailure(404, "MEMBER_NOT_FOUND", "Участник не найден")
        syncAccess(familyLists(f))
        notify(target, "FAMILY_MEMBER_REMOVED", "Вы исключены из семьи", "${name(call.user)} исключил(а) вас из семьи «${f.name}»", "FAMILY", f.id)
        familyEvent(f, listOf(target), "family:member_removed", "PARTICIPANT_REMOVED", call.user, target)
        StubBackend.ok(JsonPrimitive(true))
    }

    route("POST", "families/{id}/transfer-ownership") { call ->
        val f = family(call, owner = true)
        val target = call.require("newOwnerUserId")
        val newOwner = f.members[target]?.takeIf { target != call.user } ?: throw ApiFailure(404, "MEMBER_NOT_FOUND", "Участник не найден")
        f.members.getValue(call.user).role = "MEMBER"
        newOwner.role = "OWNER"
        f.ownerId = target
        f.updatedAt = now()
        notify(target, "FAMILY_OWNERSHIP_TRANSFERRED", "Вы теперь владелец семьи", "${name(call.user)} передал(а) вам семью «${f.name}»", "FAMILY", f.id)
        familyEvent(f, emptyList(), "family:ownership_transferred", "FAMILY_OWNER_CHANGED", call.user, target)
        StubBackend.ok(detailJson(f, call.user))
    }

    route("POST", "families/{id}/invitations") { call ->
        val f = family(call)
        val friend = call.require("friendUserId")
        if (social.friendship(call.user, friend) == null) throw ApiFailure(403, "NOT_FRIENDS", "Пригласить в семью можно только друга")
        notInFamily(friend, "Этот пользователь уже состоит в семье")
        if (social.familyInvitations.values.any { it.targetId == f.id && it.receiver == friend && it.status == "PENDING" }) {
            throw ApiFailure(409, "INVITATION_ALREADY_SENT", "Приглашение уже отправлено")
        }
        val invitation = Social.Invitation(id(), f.id, call.user, friend, "MEMBER", now())
        social.familyInvitations[invitation.id] = invitation
        notify(friend, "FAMILY_INVITATION", "Приглашение в семью", "${name(call.user)} приглашает вас в семью «${f.name}»", "FAMILY_INVITATION", invitation.id)
        event(listOf(friend), "family:invitation", "FAMILY_INVITATION", call.user, familyId = f.id, target = friend)
        StubBackend.ok(invitationJson(invitation))
    }

    route("GET", "families/invitations/incoming") { call ->
        StubBackend.ok(JsonArray(social.familyInvitations.values.filter { it.receiver == call.user && it.status == "PENDING" }.map(::invitationJson)))
    }

    /** A pending invitation of the path, addressed to the caller (or sent by them, as [side] "sender"). */
    fun invitation(invitations: Map<String, Social.Invitation>, call: Call, side: String = "receiver"): Social.Invitation =
        invitations[call.param("id")]?.takeIf { it.status == "PENDING" && (if (side == "sender") it.sender else it.receiver) == call.user }
            ?: throw ApiFailure(404, "INVITATION_NOT_FOUND", "Приглашение не найдено")

    route("POST", "families/invitations/{id}/accept") { call ->
        val invitation = invitation(social.familyInvitations, call)
        notInFamily(call.user, "Вы уже состоите в семье")
        invitation.respond("ACCEPTED")
        val f = social.families.getValue(invitation.targetId)
        f.members[call.user] = Social.Member(id(), "MEMBER", now())
        syncAccess(familyLists(f))
        notify(invitation.sender, "FAMILY_INVITATION_ACCEPTED", "Приглашение принято", "${name(call.user)} вступил(а) в семью «${f.name}»", "FAMILY", f.id)
        familyEvent(f, emptyList(), "family:member_joined", "PARTICIPANT_JOINED", call.user, call.user)
        StubBackend.ok(detailJson(f, call.user))
    }

    route("POST", "families/invitations/{id}/decline") { call ->
        val invitation = invitation(social.familyInvitations, call).respond("DECLINED")
        event(listOf(invitation.sender, call.user), "family:invitation_declined", "FAMILY_INVITATION_DECLINED", call.user, familyId = invitation.targetId)
        StubBackend.ok(JsonPrimitive(true))
    }

    // ── List sharing ──

    fun participantJson(userId: String, m: Social.Member) = buildJsonObject { put("user", user(userId)); put("role", m.role); put("joinedAt", m.joinedAt) }

    fun listFamilyJson(list: Social.SharedList): JsonElement {
        val share = list.family ?: return JsonNull
        val f = social.families.getValue(share.familyId)
        return buildJsonObject {
            put("familyId", f.id); put("name", f.name); put("role", share.role); put("memberCount", f.members.size)
            put("accessMode", share.accessMode)
            put("memberAccess", JsonArray(share.memberAccess.filterKeys { it in f.members }.map { (u, role) ->
                buildJsonObject { put("user", user(u)); put("role", role) }
            }))
        }
    }

    fun listInvitationJson(i: Social.Invitation) = buildJsonObject {
        put("id", i.id); put("listId", i.targetId); put("listTitle", title(i.targetId))
        put("sender", user(i.sender)); put("receiver", user(i.receiver)); put("role", i.role); put("status", i.status); put("createdAt", i.createdAt)
    }

    /** The list of the path; the caller must see it (and own it, when [owner]). */
    fun list(call: Call, owner: Boolean = false): Social.SharedList {
        val listId = call.param("id")
        val list = synced(listId)?.let { social.lists.getOrPut(listId) { Social.SharedList(listId, it.owner, now()) } }
            ?.takeIf { social.roleIn(it, call.user) != null } ?: throw ApiFailure(404, "NOT_FOUND", "Список не найден")
        if (owner && list.ownerId != call.user) throw ApiFailure(403, "FORBIDDEN", "Это может только владелец списка")
        return list
    }

    fun role(call: Call, default: String? = null): String =
        (call.string("role") ?: default)?.uppercase()?.takeIf { it in LIST_ROLES } ?: throw ApiFailure(400, "INVALID_ROLE", "Недопустимая роль")

    fun listEvent(list: Social.SharedList, extra: Collection<String>, event: String, type: String, actor: String, target: String? = null) =
        event(social.listMembers(list.id) + extra - actor, event, type, actor, list.id, list.family?.familyId, target)

    route("POST", "lists/{id}/share") { call ->
        val list = list(call, owner = true)
        val listId = list.id
        val receiver = call.string("receiverId") ?: call.require("friendUserId")
        val role = role(call, "EDITOR")
        if (social.friendship(call.user, receiver) == null) throw ApiFailure(403, "NOT_FRIENDS", "Поделиться списком можно только с другом")
        if (receiver in list.participants) throw ApiFailure(409, "ALREADY_PARTICIPANT", "Этот друг уже участвует в списке")
        if (social.listInvitations.values.any { it.targetId == listId && it.receiver == receiver && it.status == "PENDING" }) {
            throw ApiFailure(409, "INVITATION_ALREADY_SENT", "Приглашение уже отправлено")
        }
        val invitation = Social.Invitation(id(), listId, call.user, receiver, role, now())
        social.listInvitations[invitation.id] = invitation
        notify(receiver, "LIST_INVITATION", "Приглашение в список", "${name(call.user)} делится с вами списком покупок", "LIST_INVITATION", invitation.id)
        event(listOf(receiver), "list:share", "SHARED_WITH_ME", call.user, listId, target = receiver)
        StubBackend.ok(listInvitationJson(invitation))
    }

    route("GET", "lists/invitations/incoming") { call ->
        StubBackend.ok(JsonArray(social.listInvitations.values.filter { it.receiver == call.user && it.status == "PENDING" }.map(::listInvitationJson)))
    }

    route("GET", "lists/invitations/outgoing") { call ->
        StubBackend.ok(JsonArray(social.listInvitations.values.filter { it.sender == call.user && it.status == "PENDING" }.map(::listInvitationJson)))
    }

    route("POST", "lists/invitations/{id}/accept") { call ->
        val invitation = invitation(social.listInvitations, call).respond("ACCEPTED")
        val list = social.lists.getValue(invitation.targetId)
        val member = Social.Member(id(), invitation.role, now()).also { list.participants[call.user] = it }
        syncAccess(listOf(list))
        notify(list.ownerId, "LIST_INVITATION_ACCEPTED", "Приглашение принято", "${name(call.user)} присоединился(-ась) к вашему списку", "LIST", list.id)
        listEvent(list, emptyList(), "list:participant", "PARTICIPANT_JOINED", call.user, call.user)
        StubBackend.ok(participantJson(call.user, member))
    }

    route("POST", "lists/invitations/{id}/decline") { call ->
        val invitation = invitation(social.listInvitations, call).respond("DECLINED")
        event(listOf(invitation.sender), "list:share", "INVITATION_DECLINED", call.user, invitation.targetId)
        StubBackend.ok(listInvitationJson(invitation))
    }

    route("POST", "lists/invitations/{id}/cancel") { call ->
        val invitation = invitation(social.listInvitations, call, "sender").respond("CANCELLED")
        event(listOf(invitation.receiver), "list:share", "INVITATION_CANCELLED", call.user, invitation.targetId)
        StubBackend.ok(listInvitationJson(invitation))
    }

    route("GET", "lists/{id}/participants") { call ->
        val list = list(call)
        val owner = Social.Member(list.ownerId, "OWNER", list.createdAt)
        StubBackend.ok(JsonArray((mapOf(list.ownerId to owner) + list.participants).map { (u, m) -> participantJson(u, m) }))
    }

    route("PATCH", "lists/{id}/participants/{userId}") { call ->
        val list = list(call, owner = true)
        val target = call.param("userId")
        val member = list.participants[target] ?: throw ApiFailure(404, "PARTICIPANT_NOT_FOUND", "Участник не найден")
        member.role = role(call)
        listEvent(list, emptyList(), "list:participant", "ROLE_UPDATED", call.user, target)
        StubBackend.ok(participantJson(target, member))
    }

    route("DELETE", "lists/{id}/participants/{userId}") { call ->
        val list = list(call)
        val target = call.param("userId")
        // The owner removes anyone; a participant only leaves.
        if (list.ownerId != call.user && target != call.user) throw ApiFailure(403, "FORBIDDEN", "Это может только владелец списка")
        if (target !in list.participants) throw ApiFailure(404, "PARTICIPANT_NOT_FOUND", "Участник не найден")
        list.participants.remove(target)
        syncAccess(listOf(list))
        val type = if (target == call.user) "PARTICIPANT_LEFT" else "PARTICIPANT_REMOVED"
        listEvent(list, listOf(target), "list:participant", type, call.user, target)
        StubBackend.ok(JsonPrimitive(true))
    }

    /** The members let in one by one: [{"userId", "role"}]. */
    fun memberAccess(call: Call): Map<String, String> = (call.body["memberAccess"] as? JsonArray).orEmpty().associate {
        val o = it.jsonObject
        val role = o["role"]?.jsonPrimitive?.content?.uppercase()?.takeIf { r -> r in LIST_ROLES } ?: throw ApiFailure(400, "INVALID_ROLE", "Недопустимая роль")
        (o["userId"]?.jsonPrimitive?.content ?: throw ApiFailure(400, "VALIDATION_ERROR", "Поле userId обязательно")) to role
    }

    /** The list of the path with its family share, which the caller owns. */
    fun familyShare(call: Call): Pair<Social.SharedList, Social.FamilyShare> {
        val list = list(call, owner = true)
        val share = list.family?.takeIf { it.familyId == call.param("familyId") }
            ?: throw ApiFailure(404, "FAMILY_ACCESS_NOT_FOUND", "Список не открыт для этой семьи")
        return list to share
    }

    route("POST", "lists/{id}/family") { call ->
        val list = list(call, owner = true)
        val listId = list.id
        val f = social.families[call.require("familyId")]?.takeIf { call.user in it.members }
            ?: throw ApiFailure(403, "NOT_FAMILY_MEMBER", "Вы не состоите в этой семье")
        val before = social.listMembers(listId)
        list.family = Social.FamilyShare(f.id, role(call, "EDITOR"), call.string("accessMode")?.uppercase() ?: "ALL_FAMILY", memberAccess(call))
        syncAccess(listOf(list))
        (social.listMembers(listId) - before).forEach {
            notify(it, "LIST_SHARED_WITH_FAMILY", "Семейный список", "${name(call.user)} открыл(а) список для семьи «${f.name}»", "LIST", listId)
        }
        listEvent(list, emptyList(), "list:share", "FAMILY_SHARED", call.user)
        StubBackend.ok(listFamilyJson(list))
    }

    route("PATCH", "lists/{id}/family/{familyId}/role") { call ->
        val (list, share) = familyShare(call)
        share.role = role(call)
        listEvent(list, emptyList(), "list:share", "FAMILY_ROLE_UPDATED", call.user)
        StubBackend.ok(listFamilyJson(list))
    }

    route("PATCH", "lists/{id}/family/{familyId}/access") { call ->
        val (list, share) = familyShare(call)
        val before = social.listMembers(list.id)
        share.accessMode = call.require("accessMode").uppercase()
        share.role = role(call, "EDITOR")
        share.memberAccess = memberAccess(call)
        syncAccess(listOf(list))
        listEvent(list, before, "list:share", "FAMILY_ROLE_UPDATED", call.user)
        StubBackend.ok(listFamilyJson(list))
    }

    route("DELETE", "lists/{id}/family/{familyId}") { call ->
        val (list, _) = familyShare(call)
        val before = social.listMembers(list.id)
        list.family = null
        syncAccess(listOf(list))
        listEvent(list, before, "list:share", "PARTICIPANT_REMOVED", call.user)
        StubBackend.ok(JsonPrimitive(true))
    }

    route("GET", "lists/{id}/family") { call -> StubBackend.ok(listFamilyJson(list(call))) }

    route("GET", "lists/{id}/access") { call ->
        val list = list(call)
        StubBackend.ok(buildJsonObject {
            put("listId", list.id); put("myRole", social.roleIn(list, call.user)); put("owner", user(list.ownerId))
            put("family", listFamilyJson(list))
            put("participants", JsonArray(list.participants.map { (u, m) -> participantJson(u, m) }))
        })
    }

    // ── Notifications and devices ──

    route("GET", "notifications") { call ->
        val limit = call.query("limit")?.toIntOrNull() ?: 50
        val offset = call.query("offset")?.toIntOrNull() ?: 0
        val mine = social.notifications.filter { it.userId == call.user }.asReversed()
        StubBackend.ok(JsonArray(mine.drop(offset).take(limit).map(::notificationJson)))
    }

    route("POST", "notifications/{id}/read") { call ->
        val n = social.notifications.firstOrNull { it.id == call.param("id") && it.userId == call.user }
            ?: throw ApiFailure(404, "NOTIFICATION_NOT_FOUND", "Уведомление не найдено")
        if (n.readAt == null) n.readAt = now()
        StubBackend.ok(notificationJson(n))
    }

    route("POST", "notifications/read-all") { call ->
        val unread = social.notifications.filter { it.userId == call.user && it.readAt == null }
        val at = now()
        unread.forEach { it.readAt = at }
        StubBackend.ok(buildJsonObject { put("updated", unread.size) })
    }

    route("POST", "devices") { call ->
        val token = call.require("token")
        val created = social.devices[token]?.get("createdAt")?.jsonPrimitive?.content ?: now()
        val dto = buildJsonObject {
            put("id", token.hashCode().toString()); put("userId", call.user); put("token", token)
            put("platform", call.string("platform") ?: "ANDROID"); put("deviceInfo", call.string("deviceInfo"))
            put("isActive", true); put("createdAt", created); put("updatedAt", now())
        }
        // A token belongs to the device's current user only.
        social.devices[token] = dto
        StubBackend.ok(dto)
    }

    route("DELETE", "devices/{token}") { call ->
        if (social.devices[call.param("token")]?.get("userId")?.jsonPrimitive?.content == call.user) social.devices.remove(call.param("token"))
        StubBackend.ok(JsonPrimitive(true))
    }
}
