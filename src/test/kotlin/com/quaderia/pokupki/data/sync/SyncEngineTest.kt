/*
 * Exercises the app's sync engine end to end through the real application singletons against a
 * local test backend started by the TestBackend rule. The engine's outbound queue, status flow,
 * socket hints, connectivity callbacks and photo upload/download are all covered. Each test
 * registers a fresh user, saves rows through the repository or DAOs, and triggers sync either with
 * syncNow or indirectly through a socket hint or a network callback. A second device of the same
 * user is simulated by raw HTTP calls to the batch endpoint: mutations built by mutation() are
 * posted with otherDevice(), which also returns the event log after a cursor. Tests that open the
 * socket disconnect it at the end.
 */
package com.quaderia.pokupki.data.sync

import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.local.ShoppingItemEntity
import com.quaderia.pokupki.data.local.ShoppingListEntity
import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.FrequentItem
import com.quaderia.pokupki.data.model.LoyaltyCard
import com.quaderia.pokupki.data.model.ShoppingItem
import com.quaderia.pokupki.data.model.ShoppingList
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * Sync as the app runs it, against the stand-in backend; a second device of the same user talks to
 * the stand-in directly.
 */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    /**
     * Backend rule; its server's baseUrl and push/close calls are what the raw HTTP helpers below
     * talk to.
     */
    @get:Rule
    val backend = TestBackend()
    /**
     * The application instance Robolectric builds, so database, engine and repositories are the
     * same objects the app wires together.
     */
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    /**
     * Getters rather than stored values, so each access reads whatever the app currently holds.
     */
    private val db get() = app.database
    private val engine get() = app.syncEngine
    private val repo get() = app.shoppingRepository
    /**
     * Plain client for the second device's requests; it carries no app auth and adds the bearer
     * header by hand.
     */
    private val http = OkHttpClient()
    /**
     * Random eight-character suffix, so each test instance registers a username and email of its
     * own.
     */
    private val user = "u" + UUID.randomUUID().toString().take(8)

    /** The second device's session. */
    private suspend fun login(): String = (app.authApiClient.login(user, "secret-123") as AuthApiResult.Success).data.accessToken

    /** Signs this device in with a stored session, as an app start finds it; returns a second device's token. */
    private suspend fun signIn(): String {
        // Registers through the API client directly, so no app-level login flow runs; the cast
        // fails the test if registration is refused.
        val session = (app.authApiClient.register("$user@example.org", user, "Anna", "secret-123") as AuthApiResult.Success).data
        // Storing the tokens is what makes the engine treat this device as signed in; login() then
        // opens a separate session for the second device.
        app.authTokenStorage.saveTokens(session.accessToken, session.refreshToken, session.user.id, user)
        return login()
    }

    /**
     * Builds one entry of a sync batch: a fresh clientMutationId each call, and baseVersion is the
     * version the sender believes the entity has, which the server uses to detect concurrent
     * edits.
     */
    private fun mutation(type: String, id: String, operation: String, base: Long, payload: JsonObject = JsonObject(emptyMap())) =
        buildJsonObject {
            put("clientMutationId", UUID.randomUUID().toString()); put("entityType", type); put("entityId", id)
            put("operation", operation); put("baseVersion", base); put("payload", payload)
        }

    /** The other device's sync call: sends its mutations and returns the events after its cursor. */
    private fun otherDevice(token: String, vararg mutations: JsonObject, cursor: Long = 0): List<JsonObject> {
        // Cursor 0 by default asks for every event of the user, so a call with no mutations reads
        // the whole log.
        val body = buildJsonObject { put("lastSyncedSequence", cursor); put("mutations", JsonArray(mutations.toList())) }
        val request = Request.Builder().url("${backend.server.baseUrl}/api/v1/sync/batch").header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // Only the "data" envelope is kept; a missing body or field throws and fails the test
        // rather than returning an empty list.
        val data = http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject["data"]!! }
        return data.jsonObject["events"]!!.jsonArray.map { it.jsonObject }
    }

    /**
     * Null when the key is absent, so callers can chain alternatives with the elvis operator.
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    private suspend fun newList(title: String) = repo.saveShoppingList(ShoppingList(title = title))

    private suspend fun item(id: Long) = db.shoppingDao().getItemById(id)

    /** A new list with the items named, synced; returns the list's id and the items'. */
    private suspend fun syncedList(title: String, vararg names: String): Pair<Long, List<Long>> {
        val listId = newList(title)
        // recordHistory = false keeps these saves out of the frequent-items history, so only list
        // and item rows are queued.
        val ids = names.map { repo.saveItem(ShoppingItem(listId = listId, name = it), recordHistory = false) }
        engine.syncNow()
        return listId to ids
    }

    @Test
    fun signedOutDataIsMergedOnFirstLoginAndReachesTheServer() = runBlocking {
        val listId = newList("Дача")
        repo.saveItem(ShoppingItem(listId = listId, name = "Молоко", quantity = 2))
        val category = "Сад ${UUID.randomUUID()}"
        repo.saveCategory(Category(name = category))
        app.loyaltyCardRepository.insertCard(LoyaltyCard(merchantName = "Лента", barcodeFormat = "EAN_13", barcodeValue = "4600000000001"))
        // Rows an app without sync left behind.
        val now = System.currentTimeMillis()
        // Inserted through the DAO, bypassing the repository, so these rows have no sync queue
        // entries; the test checks that first login still picks them up.
        val oldList = db.shoppingListDao().insert(ShoppingListEntity(title = "Старый", createdAt = now, updatedAt = now))
        val oldItem = db.shoppingDao().insert(ShoppingItemEntity(listId = oldList, name = "Хлеб", normalizedName = "хлеб",
            quantity = 1, note = "", isCompleted = false, createdAt = now, updatedAt = now, lastUsedAt = now))
        engine.syncNow()
        // While signed out a sync does nothing and the status stays Idle.
        assertEquals(SyncStatus.Idle, engine.syncStatus.value)

        // Registering through authRepository, not the API client, is the first login whose merge
        // of local data is under test.
        app.authRepository.register("$user@example.org", user, "Anna", "secret-123")
        val second = login()
        engine.syncNow()

        assertTrue(engine.syncStatus.value is SyncStatus.Synced)
        // Empty pending queue means every queued mutation was accepted by the server.
        assertTrue(db.syncQueueDao().getPending(500).isEmpty())
        assertEquals("SYNCED", item(oldItem)?.syncState)
        // Each event's payload is reduced to one readable field: lists have title, items name,
        // categories name, cards merchantName; the lowercase "молоко" is expected from a payload
        // that carries only normalizedName.
        val names = otherDevice(second).map { it["payload"]!!.jsonObject }
            .map { it.text("title") ?: it.text("name") ?: it.text("normalizedName") ?: it.text("merchantName") }
        assertTrue(names.toString(), names.containsAll(listOf("Дача", "Молоко", "молоко", category, "Лента", "Старый", "Хлеб")))
        // Sync may have opened the socket after login, so it is closed to leave nothing running
        // past the test.
        app.syncWebSocketClient.disconnect()
    }

    @Test
    fun changesFromAnotherDeviceOfTheUserArriveAndAreApplied() = runBlocking {
        val second = signIn()
        // The socket must be open for the server's hint to reach the engine; no syncNow follows
        // the other device's change.
        app.syncWebSocketClient.connect()
        val (listId, items) = syncedList("Неделя", "Сыр")
        val cheese = items.single()
        val wine = UUID.randomUUID().toString()
        // The cheese was created locally with quantity 1 and synced at version 1, so quantityDelta
        // 2 should take it to 3, as asserted below.
        otherDevice(second,
            mutation("ITEM", item(cheese)!!.serverId!!, "UPDATE", 1, buildJsonObject { put("quantityDelta", 2); put("isCompleted", true) }),
            mutation("ITEM", wine, "CREATE", 1, buildJsonObject {
                put("listId", db.shoppingListDao().getListById(listId)!!.serverId); put("name", "Вино"); put("quantity", 3)
            }))
        // No sync is asked for here: the stand-in's hint on the socket brings the changes.
        withTimeout(10_000) {
            // Polls until the socket-triggered sync has inserted the new item; withTimeout fails
            // the test after 10 s.
            while (db.shoppingDao().getItemByServerId(wine) == null) delay(100)
        }
        app.syncWebSocketClient.disconnect()

        assertEquals(3, item(cheese)!!.quantity)
        assertTrue(item(cheese)!!.isCompleted)
        // Sorted descending so the comparison does not depend on the order the repository returns
        // items.
        assertEquals(listOf("Сыр", "Вино"), repo.getShoppingItemsByList(listId).first().map { it.name }.sortedDescending())
        assertEquals(3, db.shoppingDao().getItemByServerId(wine)!!.quantity)

        // Closed by the app, the socket stays closed past the 5 s a lost one waits: no hint brings a later change
        // within the time a hint's sync takes.
        delay(6_000)
        val beer = UUID.randomUUID().toString()
        otherDevice(second, mutation("ITEM", beer, "CREATE", 1, buildJsonObject {
            put("listId", db.shoppingListDao().getListById(listId)!!.serverId); put("name", "Пиво")
        }))
        delay(3_000)
        // Three seconds is long enough for a hint-driven sync, so a still-missing row shows no
        // hint arrived.
        assertNull(db.shoppingDao().getItemByServerId(beer))
    }

    @Test
    fun aDeleteOnEitherSideRemovesTheItemOnTheOther() = runBlocking {
        val second = signIn()
        val (paint, brush) = syncedList("Ремонт", "Краска", "Кисть").second
        val paintId = item(paint)!!.serverId
        val brushRow = item(brush)!!

        // Deleting through the repository queues a DELETE mutation that the next sync sends.
        repo.deleteItemById(paint)
        engine.syncNow()
        assertTrue(otherDevice(second).any { it.text("entityId") == paintId && it.text("operation") == "DELETE" })

        // The delete uses the row's current version as baseVersion, so the server accepts it
        // without conflict.
        otherDevice(second, mutation("ITEM", brushRow.serverId!!, "DELETE", brushRow.version))
        engine.syncNow()
        // The incoming DELETE event removes the local row entirely rather than only marking it.
        assertNull(item(brush))
    }

    @Test
    fun concurrentEditsMergeAndAnEditOfADeletedItemIsDropped() = runBlocking {
        val second = signIn()
        val (juice, bread) = syncedList("Пикник", "Сок", "Хлеб").second
        val juiceRow = item(juice)!!
        // Both mutations are based on version 1, the state right after the first sync, and are
        // applied on the server before this device syncs.
        otherDevice(second,
            mutation("ITEM", juiceRow.serverId!!, "UPDATE", 1, buildJsonObject { put("quantityDelta", 2) }),
            mutation("ITEM", item(bread)!!.serverId!!, "DELETE", 1))

        // Made here on the versions the other device has since changed.
        repo.saveItem(juiceRow.toDomain().copy(quantity = 4), recordHistory = false)
        // Completing an item the server has already deleted; the assertions expect this edit
        // dropped with the row gone and nothing left in the queue.
        repo.toggleItemCompletion(bread, true)
        engine.syncNow()

        assertEquals(6, item(juice)!!.quantity)
        assertEquals(3L, item(juice)!!.version)
        assertNull(item(bread))
        assertTrue(db.syncQueueDao().getPending(500).isEmpty())
    }

    @Test
    fun anItemPhotoIsUploadedAndAnotherDevicesPhotoDownloaded() = runBlocking {
        val second = signIn()
        val listId = newList("Подарки")
        // Three known bytes, so the uploaded file can be compared byte for byte after the round
        // trip.
        val shot = File(app.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The photo is copied into app-private storage first; the item stores that path, not the
        // cache file's.
        val photo = app.photoStorageManager.saveImageToPrivateStorage(shot)
        repo.saveItem(ShoppingItem(listId = listId, name = "Ваза", photoPath = photo), recordHistory = false)
        engine.syncNow()
        // The synced item's payload carries a server-relative photoUrl, which proves the upload
        // happened during sync.
        val url = otherDevice(second).map { it["payload"]!!.jsonObject }.single { it.text("name") == "Ваза" }.text("photoUrl")!!
        val uploaded = http.newCall(Request.Builder().url(backend.server.baseUrl + url).header("Authorization", "Bearer $second").build())
            .execute().use { it.body!!.bytes() }
        assertEquals(listOf<Byte>(1, 2, 3), uploaded.toList())

        // Uploads a file as the second device through the media endpoint, whose response gives the
        // URL to put in the item.
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "lamp.png", byteArrayOf(9, 8).toRequestBody("image/png".toMediaType())).build()
        val lampUrl = http.newCall(Request.Builder().url("${backend.server.baseUrl}/api/v1/media/upload")
            .header("Authorization", "Bearer $second").post(upload).build()).execute()
            .use { Json.parseToJsonElement(it.body!!.string()).jsonObject["data"]!!.jsonObject.text("url")!! }
        val lamp = UUID.randomUUID().toString()
        otherDevice(second, mutation("ITEM", lamp, "CREATE", 1, buildJsonObject {
            put("listId", db.shoppingListDao().getListById(listId)!!.serverId); put("name", "Лампа"); put("photoUrl", lampUrl)
        }))
        engine.syncNow()
        // After sync the incoming photoUrl has been downloaded, and the item's photoPath points at
        // the local copy.
        val path = db.shoppingDao().getItemByServerId(lamp)!!.photoPath!!
        // Path must lie inside the app's photos directory; the message shows the path if it does
        // not.
        assertTrue(path, path.startsWith(app.photoStorageManager.getPhotosDir().path))
        assertEquals(listOf<Byte>(9, 8), File(path).readBytes().toList())
    }

    @Test
    fun anUnreachableServerKeepsTheQueueAndReportsOffline() = runBlocking {
        signIn()
        newList("Поездка")
        // Counted before the server closes, so the check after the failed sync compares the same
        // queue.
        val pending = db.syncQueueDao().getPending(500).size
        backend.server.close()
        engine.syncNow()
        // An unreachable server gives Offline rather than an error status, and no queued mutation
        // is dropped.
        assertEquals(SyncStatus.Offline, engine.syncStatus.value)
        assertEquals(pending, db.syncQueueDao().getPending(500).size)
    }

    @Test
    fun aRestoredNetworkStartsASync() = runBlocking {
        val second = signIn()
        val trip = UUID.randomUUID().toString()
        otherDevice(second, mutation("LIST", trip, "CREATE", 1, buildJsonObject { put("title", "Отпуск") }))
        // Shadow of the ConnectivityManager, so the app's registered network callbacks can be
        // driven by hand.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(7)
        // Every registered callback gets a loss then an availability, the sequence a reconnect
        // produces; the app is expected to sync on the second.
        connectivity.networkCallbacks.forEach { it.onLost(network); it.onAvailable(network) }
        withTimeout(10_000) {
            while (db.shoppingListDao().getListByServerId(trip) == null) delay(100)
        }
        assertEquals("Отпуск", db.shoppingListDao().getListByServerId(trip)!!.title)
        app.syncWebSocketClient.disconnect()
    }

    @Test
    fun theAppSchedulesThePeriodicSync() = runBlocking {
        // onCreate schedules it from a coroutine.
        var work = emptyList<WorkInfo>()
        withTimeout(10_000) {
            while (work.isEmpty()) {
                delay(100)
                if (WorkManager.isInitialized()) work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get()
            }
        }
        // Exactly one entry under the unique name, still ENQUEUED, which is the state periodic
        // work waits in between runs.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun frequentItemsAddToTheListAndListsDuplicateWithTheirItems() = runBlocking {
        signIn()
        val listId = newList("Праздник")
        // lastQuantity 2 is what each add contributes: adding twice to the same list gives one
        // active item of 4, not two rows.
        val cake = FrequentItem(normalizedName = "торт", displayName = "Торт", usageCount = 1, lastQuantity = 2,
            lastCategory = "Другое", lastUsedAt = 0)
        repo.addFrequentItem(cake, listId)
        repo.addFrequentItem(cake, listId)
        val added = repo.findActiveItemInList(listId, "Торт")!!
        assertEquals(4, added.quantity)
        repo.toggleItemCompletion(added.id, true)
        // Completion is stamped with the signed-in user's id from token storage.
        assertEquals(app.authTokenStorage.getUserId(), repo.getItemById(added.id)!!.completedByUserId)

        // Duplicating copies the items but resets completion, so the copy's cake shows as not
        // completed.
        val copy = repo.duplicateList(listId, newTitle = "Копия")
        assertEquals("Копия", repo.getListById(copy)?.title)
        assertEquals(listOf("Торт" to false), repo.getShoppingItemsByList(copy).first().map { it.name to it.isCompleted })
    }
}
