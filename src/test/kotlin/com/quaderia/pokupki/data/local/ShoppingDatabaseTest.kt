/*
 * Exercises Room's ShoppingDatabase on an Android context that Robolectric provides, in two ways.
 * One test builds a new database with the seeding callback, pushes rows through every DAO and
 * checks what each query reads back. The other writes a version-2 file by hand with raw SQLite. It
 * then lets Room open that file through every migration up to version 10, so the migrated row and
 * the resulting schema are checked against the entities.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShoppingDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A database created as getInstance creates it, on its own file: other tests share the app's. */
    @Test
    fun freshDatabaseIsSeededAndTakesRowsThroughItsDaos() = runBlocking {
        // A separate file name keeps this database apart from the app's own. Adding
        // DATABASE_CALLBACK is what should produce the seed rows asserted below.
        val db = Room.databaseBuilder(context, ShoppingDatabase::class.java, "fresh.db")
            .addCallback(ShoppingDatabase.DATABASE_CALLBACK)
            .build()
        // Room opens the database lazily, so this first DAO call is what creates it and runs the
        // callback.
        val lists = db.shoppingListDao().getAllLists().first()
        assertEquals(1, lists.size)
        // The seeded list is expected to carry today's date, so the assertion depends on the clock
        // of the machine running it.
        assertEquals(LocalDate.now(), lists[0].date)
        val categories = db.categoryDao().getAllCategoriesList()
        // Nine seeded categories are expected, with Продукты first in the order
        // getAllCategoriesList returns.
        assertEquals(9, categories.size)
        assertEquals("Продукты", categories.first().name)

        val listId = db.shoppingListDao().insert(ShoppingListEntity(title = "Дача", date = null, createdAt = 1, updatedAt = 1))
        // The seeded list has a date, so the only list with a null date is the one inserted just
        // above. getUndatedList must therefore return it.
        assertEquals(listId, db.shoppingListDao().getUndatedList()?.id)
        val now = System.currentTimeMillis()
        // The item uses categories[1], so it points at a seeded category rather than a new one.
        val itemId = db.shoppingDao().insert(
            ShoppingItemEntity(listId = listId, categoryId = categories[1].id, name = "Milk", normalizedName = "milk",
                quantity = 2, note = "", isCompleted = false, createdAt = now, updatedAt = now, lastUsedAt = now)
        )
        // The lookup goes by list id plus normalized name, and it finds the item only while it is
        // still active (not completed).
        assertEquals("milk", db.shoppingDao().getActiveItemInList(listId, "milk")?.normalizedName)
        // After completion is set to true, the item must move into the completed query for its
        // list.
        db.shoppingDao().updateCompletion(itemId, true, "u1", now, now)
        assertEquals(1, db.shoppingDao().getCompletedItemsByListId(listId).size)

        db.frequentItemDao().recordUsage("milk", "Milk", 2, "Дом", categories[1].id, null, now)
        // A second usage of the same normalized name must update the single existing row rather
        // than add one. The count below ends at 2, not at the quantity 3.
        db.frequentItemDao().recordUsage("milk", "Milk", 3, "Дом", categories[1].id, null, now)
        assertEquals(2, db.frequentItemDao().getAllFrequentItems().first().single().usageCount)

        val cardId = db.loyaltyCardDao().insertCard(
            LoyaltyCardEntity(merchantName = "Магнит", barcodeFormat = "EAN_13", barcodeValue = "7001234567890",
                createdAt = now, updatedAt = now, serverId = "card-1")
        )
        // The front photo is written by server id, and the card is then read back by its local id.
        // This shows both keys point at the same row.
        db.loyaltyCardDao().updateFrontPhotoByServerId("card-1", "/front.jpg")
        assertEquals("/front.jpg", db.loyaltyCardDao().getCardById(cardId)?.frontImagePath)
        // A lowercase partial query is expected to find the capitalised merchant name.
        assertEquals(cardId, db.loyaltyCardDao().searchCards("магн").first().single().id)
        assertEquals(1, db.loyaltyCardDao().getLocalOnlyCards().size)

        val queued = db.syncQueueDao().enqueue(
            SyncQueueEntity(clientMutationId = "m1", entityType = "ITEM", entityId = "s1", operation = "CREATE", payloadJson = "{}")
        )
        // The pending read is capped at 10 rows, and the single queued mutation must come back
        // with its client mutation id.
        assertEquals("m1", db.syncQueueDao().getPending(10).single().clientMutationId)
        // Deleting by the row id that enqueue returned must empty the queue.
        db.syncQueueDao().deleteByIds(listOf(queued))
        assertTrue(db.syncQueueDao().getPending(10).isEmpty())

        db.notificationDao().upsertNotification(
            NotificationEntity(id = "n1", userId = "u1", type = "FRIEND_REQUEST", title = "t", body = "b",
                relatedEntityId = "r1", createdAt = "2026-01-01T00:00:00Z")
        )
        // A new notification starts unread, so the count for its user is 1.
        assertEquals(1, db.notificationDao().getUnreadCount("u1").first())
        // Marking everything read is scoped by user id and stamped with a read time; afterwards
        // the unread count must drop to 0.
        db.notificationDao().markAllAsRead("u1", "2026-01-02T00:00:00Z")
        assertEquals(0, db.notificationDao().getUnreadCount("u1").first())

        // The family and its member list are stored in one call, then the family is read back
        // directly.
        db.familyDao().setFamilyState(FamilyEntity(serverId = "f1", name = "Семья", ownerId = "u1"),
            listOf(FamilyMemberEntity(userId = "u1", familyId = "f1", displayName = "Anna", role = "OWNER")))
        assertEquals("Семья", db.familyDao().getFamilyDirect()?.name)
        // The !! requires the seeded list to already carry a server id, because sharing metadata
        // is written by server id rather than local id.
        db.shoppingListDao().updateSharingMetadataWithFamily(lists[0].serverId!!, "OWNER", true, 2, "f1", "Семья")
        assertEquals("f1", db.shoppingListDao().getListById(lists[0].id)?.familyId)
        db.close()
    }

    /** A database at version 2, laid out as MIGRATION_2_3 reads it, ends in the schema the entities declare. */
    @Test
    fun migrationsFromVersionTwoMatchTheEntities() = runBlocking {
        // Raw SQLite does not create the databases folder, so the parent directory is made first.
        val file = context.getDatabasePath("old.db").apply { parentFile?.mkdirs() }
        // The block builds the version-2 layout by hand. Here the item category is plain text and
        // there is no category table yet. `use` closes the file before Room opens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE shopping_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, normalizedName TEXT NOT NULL, quantity INTEGER NOT NULL, category TEXT, note TEXT NOT NULL, photoPath TEXT, isCompleted INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, lastUsedAt INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE frequent_items (normalizedName TEXT NOT NULL, displayName TEXT NOT NULL, usageCount INTEGER NOT NULL, lastQuantity INTEGER NOT NULL, lastCategory TEXT NOT NULL, photoPath TEXT, lastUsedAt INTEGER NOT NULL, PRIMARY KEY(normalizedName))")
            old.execSQL("CREATE UNIQUE INDEX index_frequent_items_normalizedName ON frequent_items (normalizedName)")
            // One item with the text category Дом gives the migrations something to carry across.
            old.execSQL("INSERT INTO shopping_items VALUES (5, 'Хлеб', 'хлеб', 1, 'Дом', '', NULL, 0, 1, 1, 1)")
            // Setting user_version to 2 makes Room run every migration from 2 up to the current
            // version when it opens the file.
            old.version = 2
        }
        // `with(ShoppingDatabase)` brings the MIGRATION_ constants of the companion into scope. No
        // seeding callback is added here.
        val db = with(ShoppingDatabase) {
            Room.databaseBuilder(context, ShoppingDatabase::class.java, "old.db")
                .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
                    MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10)
                .build()
        }
        // This first DAO call opens the database, which runs the migrations. Room then checks the
        // resulting schema against the entities and fails the open if they differ. The row must
        // keep its id 5.
        val item = db.shoppingDao().getItemById(5)!!
        // The old text category must have become a categoryId that points at a category named Дом.
        assertEquals("Дом", db.categoryDao().getCategoryById(item.categoryId)?.name)
        // A migrated item has never been synced, so it has no server id.
        assertNull(item.serverId)
        db.close()
    }
}
