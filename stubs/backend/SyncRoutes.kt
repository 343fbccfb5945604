/*
 * Stand-in for the backend's sync endpoint, part of the stand-in server in StubBackend.kt.
 * POST /api/v1/sync/batch applies a device's queued mutations in order to the entities held in
 * memory, checking versions, access and deletes; numbers every change with one sequence for the
 * whole server; and answers with an acknowledgement per mutation and the changes after the
 * device's cursor that its user may see: the user's own categories, frequent items and cards, and
 * the lists the user owns or takes part in, with their items. Everyone a change concerns gets a
 * sync hint on their realtime sockets.
 */
package stub.backend

import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** The synced entities of one server and the numbered changes made to them. */
class SyncStore {
    class Entity(val type: String, val id: String, val owner: String) {
        var version = 0L
        var deleted = false
        var state = JsonObject(emptyMap())
        val listId: String? get() = if (type == "LIST") id else state.text("listId")
    }

    class Change(val seq: Long, val clientMutationId: String?, val entity: Entity, val operation: String, val state: JsonObject) {
        val version = entity.version
        val createdAt: String = Instant.now().toString()
    }

    private val entities = HashMap<String, Entity>()
    private val acks = HashMap<String, JsonObject>()
    val changes = ArrayList<Change>()

    /** Users let into a list besides its owner, by list id; the sharing routes fill it in. */
    val participants = HashMap<String, MutableSet<String>>()

    /** Everyone who sees an entity: its owner, and for lists and items the list's people. */
    fun audience(entity: Entity): Set<String> {
        val list = entity.listId?.takeIf { entity.type in SHARED }?.let { entities[key("LIST", it, "")] }
        return setOfNotNull(entity.owner, list?.owner) + (participants[list?.id] ?: emptySet())
    }

    /** Lets a user into a list and hands them its present state as new changes. */
    fun addParticipant(listId: String, userId: String) {
        participants.getOrPut(listId) { mutableSetOf() } += userId
        entities.values.filter { !it.deleted && it.type in SHARED && it.listId == listId }
            .sortedBy { it.type != "LIST" }
            .forEach { record(null, it, "UPDATE") }
    }

    private fun key(type: String, id: String, user: String) = if (type in SHARED) "$type/$id" else "$type/$id/$user"

    private fun record(clientMutationId: String?, entity: Entity, operation: String) {
        changes += Change(changes.size + 1L, clientMutationId, entity, operation, entity.state)
    }

    /** Applies one mutation of the user's and answers with its acknowledgement. */
    fun apply(user: String, mutation: JsonObject): JsonObject {
        val clientMutationId = mutation.text("clientMutationId").orEmpty()
        val type = mutation.text("entityType").orEmpty()
        val id = mutation.text("entityId").orEmpty()
        val operation = mutation.text("operation")
        val payload = mutation["payload"] as? JsonObject ?: JsonObject(emptyMap())
        fun ack(status: String, version: Long = 0, error: String? = null) = buildJsonObject {
            put("clientMutationId", clientMutationId)
            put("status", status)
            put("serverVersion", version)
            put("entityId", id)
            put("error", error)
        }.also { if (status in DONE) acks[clientMutationId] = it }

        acks[clientMutationId]?.let { done ->
            return ack("ALREADY_APPLIED", done["serverVersion"]!!.jsonPrimitive.longOrNull ?: 0)
        }
        if (clientMutationId.isBlank() || type !in TYPES || operation !in OPERATIONS) {
            return ack("INVALID_REQUEST", error = "Неизвестный тип или операция")
        }
        if (runCatching { UUID.fromString(id) }.isFailure) return ack("INVALID_ID", error = "Неверный идентификатор")
        val entity = entities[key(type, id, user)]
        if (entity != null && user !in audience(entity)) return ack("FORBIDDEN", error = "Нет доступа")
        if (entity?.deleted == true) return ack("REJECTED_ALREADY_DELETED", entity.version)
        if (entity == null && operation != "CREATE") return ack("INVALID_ID", error = "Не найдено")
        val target = payload.text("listId") ?: entity?.listId
        val list = target?.takeIf { type == "ITEM" }?.let { entities[key("LIST", it, "")] }
        if (list != null && user !in audience(list)) return ack("FORBIDDEN", error = "Нет доступа к списку")

        if (operation == "DELETE") {
            if (type == "LIST" && entity!!.owner != user) return ack("FORBIDDEN", error = "Удалить может только владелец")
            entity!!.deleted = true
            entity.version++
            record(clientMutationId, entity, "DELETE")
            return ack("APPLIED", entity.version)
        }
        val required = REQUIRED[type]
        if (entity == null && required != null && payload.text(required) == null) {
            return ack("INVALID_REQUEST", error = "Нет поля $required")
        }
        val current = entity ?: Entity(type, id, user).also { entities[key(type, id, user)] = it }
        // Fields merge one by one, so a change made on an older version keeps the others' edits.
        val status = if (entity == null || operation == "UPDATE" && mutation.long("baseVersion") == entity.version) "APPLIED" else "CONFLICT_MERGED"
        current.state = merge(current.state, payload)
        current.version++
        record(clientMutationId, current, operation!!)
        return ack(status, current.version)
    }

    private fun merge(state: JsonObject, payload: JsonObject): JsonObject {
        val merged = state.toMutableMap()
        payload.forEach { (key, value) -> if (key !in LOCAL_ONLY) merged[key] = value }
        payload.int("quantityDelta")?.let { merged["quantity"] = JsonPrimitive((state.int("quantity") ?: 0) + it) }
        return JsonObject(merged)
    }

    companion object {
        val TYPES = setOf("LIST", "ITEM", "CATEGORY", "FREQUENT_ITEM", "LOYALTY_CARD")
        val SHARED = setOf("LIST", "ITEM")
        val OPERATIONS = setOf("CREATE", "UPDATE", "DELETE")
        val DONE = setOf("APPLIED", "CONFLICT_MERGED")
        val REQUIRED = mapOf("ITEM" to "name", "CATEGORY" to "name", "FREQUENT_ITEM" to "normalizedName", "LOYALTY_CARD" to "merchantName")

        /** What the client sends but the server doesn't keep: its own row fields, device paths, deltas. */
        val LOCAL_ONLY = setOf("id", "version", "isDeleted", "localPhotoPath", "localFrontImagePath", "localBackImagePath", "quantityDelta")
    }
}

private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull

private val stores = Collections.synchronizedMap(WeakHashMap<StubBackend, SyncStore>())

/** The server's sync state, for the routes that let people into lists. */
val StubBackend.syncStore: SyncStore get() = stores.getOrPut(this) { SyncStore() }

fun StubBackend.syncRoutes() {
    val store = syncStore
    route("POST", "/sync/batch") { call ->
        val user = call.user
        val cursor = call.body.long("lastSyncedSequence") ?: 0
        val before = store.changes.size
        val acks = (call.body["mutations"] as? JsonArray).orEmpty().map { store.apply(user, it.jsonObject) }
        // A device already holds what it changed itself, unless the server merged it with others' edits.
        val own = acks.filter { it.text("status") == "APPLIED" }.mapNotNull { it.text("clientMutationId") }.toSet()
        val events = store.changes.filter { it.seq > cursor && it.clientMutationId !in own && user in store.audience(it.entity) }
        val latest = store.changes.size.toLong()
        store.changes.drop(before).flatMap { store.audience(it.entity) }.toSet()
            .forEach { push(it, """{"event":"sync:event","latestSequence":$latest}""") }
        StubBackend.ok(buildJsonObject {
            put("latestSequence", latest)
            put("hasMore", false)
            put("acknowledgements", JsonArray(acks))
            put("events", JsonArray(events.map { it.toJson() }))
        })
    }
}

private fun SyncStore.Change.toJson(): JsonElement = buildJsonObject {
    put("seq", seq)
    put("clientMutationId", clientMutationId)
    put("entityType", entity.type)
    put("entityId", entity.id)
    put("listId", entity.listId)
    put("operation", operation)
    put("version", version)
    put("payload", state)
    put("createdAt", createdAt)
}
