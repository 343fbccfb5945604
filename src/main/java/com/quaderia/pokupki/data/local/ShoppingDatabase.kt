/*
 * Defines the app's Room database at schema version 10, a process-wide singleton accessor, the
 * chain of migrations from version 1 up to 10, and a creation callback that seeds starting data.
 * getInstance builds the database once with every migration registered, so an install at any
 * version from 1 to 9 is upgraded step by step, each Migration running its SQL against the open
 * connection. Fresh installs skip the migrations and get the schema Room derives from the entity
 * classes, after which DATABASE_CALLBACK inserts one default list and the default categories. The
 * hand-written SQL must produce the same tables, columns, nullability and indexes as the entities,
 * because Room validates the migrated schema against them after opening.
 */
package com.quaderia.pokupki.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.time.LocalDate
import java.util.UUID

/**
 * Each listed entity needs a table whose shape matches what the migrations build, and version must
 * equal the end version of the last Migration (10); otherwise no chain reaches it and the
 * destructive fallback in getInstance would wipe existing data. exportSchema = false means no
 * schema JSON is written at build time.
 */
@Database(
    entities = [
        FrequentItemEntity::class,
        ShoppingItemEntity::class,
        ShoppingListEntity::class,
        CategoryEntity::class,
        LoyaltyCardEntity::class,
        SyncQueueEntity::class,
        FamilyEntity::class,
        FamilyMemberEntity::class,
        FamilyInvitationEntity::class,
        NotificationEntity::class
    ],
    version = 10,
    exportSchema = false
)
/**
 * Room routes entity fields of types it cannot store natively through Converters, for every entity
 * and DAO in this database.
 */
@TypeConverters(Converters::class)
abstract class ShoppingDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of these abstract accessors.
     */
    abstract fun shoppingListDao(): ShoppingListDao
    abstract fun shoppingDao(): ShoppingDao
    abstract fun frequentItemDao(): FrequentItemDao
    abstract fun categoryDao(): CategoryDao
    abstract fun loyaltyCardDao(): LoyaltyCardDao
    abstract fun syncQueueDao(): SyncQueueDao
    abstract fun familyDao(): FamilyDao
    abstract fun notificationDao(): NotificationDao

    companion object {
        @Volatile
        private var INSTANCE: ShoppingDatabase? = null

        /**
         * Adds a nullable photoPath to both item tables; existing rows get NULL because no default
         * is given.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE shopping_items ADD COLUMN photoPath TEXT")
                db.execSQL("ALTER TABLE frequent_items ADD COLUMN photoPath TEXT")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // One millisecond timestamp is reused for every row this migration inserts, while
                // the list date is stored as an epoch day count (days since 1970-01-01), so the
                // two columns use different units.
                val now = System.currentTimeMillis()
                val defaultDate = LocalDate.now().toEpochDay()

                // shopping_lists holds only its version-3 columns here; later migrations add the
                // sync, sharing and family columns.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `shopping_lists` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `title` TEXT,
                        `date` INTEGER,
                        `location` TEXT,
                        `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )

                // Creates exactly one list to own every item that existed before lists were
                // introduced.
                db.execSQL(
                    """
                    INSERT INTO `shopping_lists` (`title`, `date`, `location`, `createdAt`, `updatedAt`)
                    VALUES (NULL, $defaultDate, NULL, $now, $now)
                    """.trimIndent()
                )

                // last_insert_rowid() reads the id of the list inserted just above on this same
                // connection; the 1L branch applies only if the query returns no row, and matches
                // the first id AUTOINCREMENT gives in a new table.
                val defaultListId = db.query("SELECT last_insert_rowid()").use { cursor ->
                    if (cursor.moveToFirst()) cursor.getLong(0) else 1L
                }

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `categories` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `icon` TEXT NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        `isDefault` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // The unique index on name lets the INSERT OR IGNORE statements below skip names
                // already present, and it guarantees the LEFT JOIN further down matches at most
                // one category per item, so the copy never duplicates an item.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_categories_name` ON `categories` (`name`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_categories_sortOrder` ON `categories` (`sortOrder`)")

                // Same nine names, icons and order as DATABASE_CALLBACK; the two lists must stay
                // identical so migrated and freshly created databases start with the same default
                // categories.
                val defaultCategories = listOf(
                    Triple("Продукты", "shopping_basket", 0),
                    Triple("Дом", "home", 1),
                    Triple("Одежда", "checkroom", 2),
                    Triple("Обувь", "steps", 3),
                    Triple("Косметика", "face", 4),
                    Triple("Аптека", "local_pharmacy", 5),
                    Triple("Электроника", "devices", 6),
                    Triple("Для машины", "directions_car", 7),
                    Triple("Другое", "category", 8)
                )

                defaultCategories.forEach { (name, icon, sortOrder) ->
                    db.execSQL(
                        """
                        INSERT OR IGNORE INTO `categories` (`name`, `icon`, `sortOrder`, `isDefault`, `createdAt`)
                        VALUES ('$name', '$icon', $sortOrder, 1, $now)
                        """.trimIndent()
                    )
                }

                // Turns every distinct free-text category already used by items into a user
                // category with isDefault 0, the generic icon and sortOrder 9, so it sorts after
                // the nine defaults; names equal to a default are skipped by the unique index. For
                // example, items tagged 'Snacks' yield one new row, while NULL and empty
                // categories are excluded.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO `categories` (`name`, `icon`, `sortOrder`, `isDefault`, `createdAt`)
                    SELECT DISTINCT `category`, 'category', 9, 0, $now FROM `shopping_items`
                    WHERE `category` IS NOT NULL AND `category` != ''
                    """.trimIndent()
                )

                // Looks up the last default category by name as the fallback for items and
                // frequent items with no usable category; 1L is used only if that row is missing.
                val defaultCategoryId = db.query("SELECT id FROM `categories` WHERE `name` = 'Другое' LIMIT 1").use { cursor ->
                    if (cursor.moveToFirst()) cursor.getLong(0) else 1L
                }

                // SQLite's ALTER TABLE cannot drop the old text category column or add NOT NULL
                // columns without defaults, so items are rebuilt: create a new table, copy rows,
                // drop the old table and rename.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `shopping_items_v3` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `listId` INTEGER NOT NULL,
                        `categoryId` INTEGER NOT NULL,
                        `name` TEXT NOT NULL,
                        `normalizedName` TEXT NOT NULL,
                        `quantity` INTEGER NOT NULL,
                        `note` TEXT NOT NULL,
                        `photoPath` TEXT,
                        `isCompleted` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        `lastUsedAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )

                // Copies each item with its id unchanged, puts it on the default list and resolves
                // its category by name. Example: an item tagged 'Snacks' gets the id of the row
                // inserted above, while an item with NULL or an empty category finds no match in
                // the LEFT JOIN and COALESCE gives defaultCategoryId.
                db.execSQL(
                    """
                    INSERT INTO `shopping_items_v3` (
                        `id`, `listId`, `categoryId`, `name`, `normalizedName`,
                        `quantity`, `note`, `photoPath`, `isCompleted`,
                        `createdAt`, `updatedAt`, `lastUsedAt`
                    )
                    SELECT
                        i.`id`,
                        $defaultListId,
                        COALESCE(c.`id`, $defaultCategoryId),
                        i.`name`,
                        i.`normalizedName`,
                        i.`quantity`,
                        i.`note`,
                        i.`photoPath`,
                        i.`isCompleted`,
                        i.`createdAt`,
                        i.`updatedAt`,
                        i.`lastUsedAt`
                    FROM `shopping_items` i
                    LEFT JOIN `categories` c ON i.`category` = c.`name`
                    """.trimIndent()
                )

                // The old table and its indexes disappear here, which is why every index is
                // recreated on the renamed table below.
                db.execSQL("DROP TABLE `shopping_items`")
                db.execSQL("ALTER TABLE `shopping_items_v3` RENAME TO `shopping_items`")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_shopping_items_listId` ON `shopping_items` (`listId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_shopping_items_categoryId` ON `shopping_items` (`categoryId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_shopping_items_normalizedName` ON `shopping_items` (`normalizedName`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_shopping_items_isCompleted` ON `shopping_items` (`isCompleted`)")

                // ADD COLUMN with NOT NULL requires a default, so existing rows briefly hold
                // defaultCategoryId until the UPDATE below maps them; the old text lastCategory
                // column is left in place.
                db.execSQL("ALTER TABLE `frequent_items` ADD COLUMN `lastCategoryId` INTEGER NOT NULL DEFAULT $defaultCategoryId")
                // Each frequent item takes the id of the category whose name equals its old
                // lastCategory text; a name with no matching category, or NULL, keeps the fallback
                // through COALESCE.
                db.execSQL(
                    """
                    UPDATE `frequent_items`
                    SET `lastCategoryId` = COALESCE(
                        (SELECT `id` FROM `categories` WHERE `categories`.`name` = `frequent_items`.`lastCategory` LIMIT 1),
                        $defaultCategoryId
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Creates the loyalty card table without any sync columns; MIGRATION_4_5 adds those
         * afterwards.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `loyalty_cards` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `merchantName` TEXT NOT NULL,
                        `merchantId` TEXT,
                        `barcodeFormat` TEXT NOT NULL,
                        `barcodeValue` TEXT NOT NULL,
                        `secondaryBarcodeFormat` TEXT,
                        `secondaryBarcodeValue` TEXT,
                        `cardNumber` TEXT,
                        `frontImagePath` TEXT,
                        `backImagePath` TEXT,
                        `logoPath` TEXT,
                        `brandColorSeed` INTEGER,
                        `notes` TEXT,
                        `isFavorite` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        `lastUsedAt` INTEGER
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_loyalty_cards_merchantName` ON `loyalty_cards` (`merchantName`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_loyalty_cards_isFavorite` ON `loyalty_cards` (`isFavorite`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_loyalty_cards_lastUsedAt` ON `loyalty_cards` (`lastUsedAt`)")
            }
        }
        /**
         * Adds the same sync bookkeeping to five tables: existing rows get a NULL serverId,
         * version 1, syncState 'LOCAL_ONLY' and isDeleted 0. Only lists, items and loyalty cards
         * also get a deletedAt timestamp. Categories seeded by MIGRATION_2_3 therefore keep a NULL
         * serverId, unlike the name-based ids DATABASE_CALLBACK writes on fresh installs.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ShoppingList
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `serverId` TEXT")
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `version` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `syncState` TEXT NOT NULL DEFAULT 'LOCAL_ONLY'")
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `deletedAt` INTEGER")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_shopping_lists_serverId` ON `shopping_lists` (`serverId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_shopping_lists_isDeleted` ON `shopping_lists` (`isDeleted`)")

                // ShoppingItem
                db.execSQL("ALTER TABLE `shopping_items` ADD COLUMN `serverId` TEXT")
                db.execSQL("ALTER TABLE `shopping_items` ADD COLUMN `version` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `shopping_items` ADD COLUMN `syncState` TEXT NOT NULL DEFAULT 'LOCAL_ONLY'")
                db.execSQL("ALTER TABLE `shopping_items` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `shopping_items` ADD COLUMN `deletedAt` INTEGER")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_shopping_items_serverId` ON `shopping_items` (`serverId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_shopping_items_isDeleted` ON `shopping_items` (`isDeleted`)")

                // CategoryEntity
                db.execSQL("ALTER TABLE `categories` ADD COLUMN `serverId` TEXT")
                db.execSQL("ALTER TABLE `categories` ADD COLUMN `version` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `categories` ADD COLUMN `syncState` TEXT NOT NULL DEFAULT 'LOCAL_ONLY'")
                db.execSQL("ALTER TABLE `categories` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_categories_serverId` ON `categories` (`serverId`)")

                // FrequentItem
                db.execSQL("ALTER TABLE `frequent_items` ADD COLUMN `serverId` TEXT")
                db.execSQL("ALTER TABLE `frequent_items` ADD COLUMN `version` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `frequent_items` ADD COLUMN `syncState` TEXT NOT NULL DEFAULT 'LOCAL_ONLY'")
                db.execSQL("ALTER TABLE `frequent_items` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frequent_items_serverId` ON `frequent_items` (`serverId`)")

                // LoyaltyCard
                db.execSQL("ALTER TABLE `loyalty_cards` ADD COLUMN `serverId` TEXT")
                db.execSQL("ALTER TABLE `loyalty_cards` ADD COLUMN `version` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `loyalty_cards` ADD COLUMN `syncState` TEXT NOT NULL DEFAULT 'LOCAL_ONLY'")
                db.execSQL("ALTER TABLE `loyalty_cards` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `loyalty_cards` ADD COLUMN `deletedAt` INTEGER")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_loyalty_cards_serverId` ON `loyalty_cards` (`serverId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_loyalty_cards_isDeleted` ON `loyalty_cards` (`isDeleted`)")

                // SyncQueue
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_queue` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `clientMutationId` TEXT NOT NULL,
                        `entityType` TEXT NOT NULL,
                        `entityId` TEXT NOT NULL,
                        `operation` TEXT NOT NULL,
                        `baseVersion` INTEGER NOT NULL DEFAULT 1,
                        `payloadJson` TEXT NOT NULL,
                        `retryCount` INTEGER NOT NULL DEFAULT 0,
                        `createdAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // The createdAt index supports reading the queue in insertion-time order, and the
                // composite index supports lookups by entityType and entityId together; entityId
                // is TEXT, so ids are stored as strings whatever the source table's key type.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_createdAt` ON `sync_queue` (`createdAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_entityType_entityId` ON `sync_queue` (`entityType`, `entityId`)")
            }
        }

        /**
         * Through the column defaults, every existing list becomes an unshared list with role
         * 'OWNER' and one participant.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `role` TEXT NOT NULL DEFAULT 'OWNER'")
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `isShared` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `participantCount` INTEGER NOT NULL DEFAULT 1")
            }
        }

        /**
         * Family tables are keyed by text ids rather than local autoincrement ids, and their
         * timestamps are TEXT, unlike the millisecond INTEGER columns of the shopping tables.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `families` (
                        `serverId` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `ownerId` TEXT NOT NULL,
                        `avatarUrl` TEXT,
                        `myRole` TEXT NOT NULL,
                        `memberCount` INTEGER NOT NULL,
                        `createdAt` TEXT NOT NULL,
                        `updatedAt` TEXT NOT NULL,
                        PRIMARY KEY(`serverId`)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `family_members` (
                        `userId` TEXT NOT NULL,
                        `familyId` TEXT NOT NULL,
                        `username` TEXT NOT NULL,
                        `uniqueTag` TEXT NOT NULL,
                        `displayName` TEXT NOT NULL,
                        `avatarUrl` TEXT,
                        `role` TEXT NOT NULL,
                        `joinedAt` TEXT NOT NULL,
                        PRIMARY KEY(`userId`)
                    )
                    """.trimIndent()
                )
                // family_members uses userId alone as primary key, so a user can occupy only one
                // row in this table whatever familyId it carries; the familyId index serves
                // per-family member lookups.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_family_members_familyId` ON `family_members` (`familyId`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `family_invitations` (
                        `id` TEXT NOT NULL,
                        `familyId` TEXT NOT NULL,
                        `familyName` TEXT NOT NULL,
                        `senderId` TEXT NOT NULL,
                        `senderUsername` TEXT NOT NULL,
                        `senderUniqueTag` TEXT NOT NULL,
                        `senderDisplayName` TEXT NOT NULL,
                        `senderAvatarUrl` TEXT,
                        `receiverId` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `createdAt` TEXT NOT NULL,
                        `respondedAt` TEXT,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_family_invitations_familyId` ON `family_invitations` (`familyId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_family_invitations_receiverId` ON `family_invitations` (`receiverId`)")
            }
        }

        /**
         * Both columns are nullable with a NULL default, so every existing list starts outside any
         * family.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `familyId` TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE `shopping_lists` ADD COLUMN `familyName` TEXT DEFAULT NULL")
            }
        }

        /**
         * Notifications are keyed by a text id; the three indexes cover filtering by user,
         * filtering by the read flag and sorting by createdAt.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `notifications` (
                        `id` TEXT NOT NULL,
                        `userId` TEXT NOT NULL,
                        `type` TEXT NOT NULL,
                        `title` TEXT NOT NULL,
                        `body` TEXT NOT NULL,
                        `relatedEntityType` TEXT,
                        `relatedEntityId` TEXT,
                        `isRead` INTEGER NOT NULL,
                        `createdAt` TEXT NOT NULL,
                        `readAt` TEXT,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_userId` ON `notifications` (`userId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_isRead` ON `notifications` (`isRead`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_createdAt` ON `notifications` (`createdAt`)")
            }
        }

        /**
         * Records who completed an item and when; both stay NULL for existing rows, including
         * items already marked isCompleted.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `shopping_items` ADD COLUMN `completedByUserId` TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE `shopping_items` ADD COLUMN `completedAt` INTEGER DEFAULT NULL")
            }
        }

        /**
         * Room calls onCreate only when it creates the database file at the current version, after
         * all tables are built from the entities, so these inserts must name version-10 columns.
         * Upgraded databases never run this and keep the rows their migrations created.
         */
        val DATABASE_CALLBACK = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                val now = System.currentTimeMillis()
                val defaultDate = LocalDate.now().toEpochDay()
                // The default list gets a random serverId here, whereas the list created by
                // MIGRATION_2_3 keeps a NULL serverId after MIGRATION_4_5.
                val defaultListUuid = UUID.randomUUID().toString()

                // The values mirror the defaults MIGRATION_4_5 through MIGRATION_7_8 give upgraded
                // lists; omitted columns such as deletedAt are left to the table's own defaults.
                db.execSQL(
                    """
                    INSERT INTO `shopping_lists` (`serverId`, `title`, `date`, `location`, `role`, `isShared`, `participantCount`, `familyId`, `familyName`, `version`, `syncState`, `isDeleted`, `createdAt`, `updatedAt`)
                    VALUES ('$defaultListUuid', NULL, $defaultDate, NULL, 'OWNER', 0, 1, NULL, NULL, 1, 'LOCAL_ONLY', 0, $now, $now)
                    """.trimIndent()
                )

                val defaultCategories = listOf(
                    Triple("Продукты", "shopping_basket", 0),
                    Triple("Дом", "home", 1),
                    Triple("Одежда", "checkroom", 2),
                    Triple("Обувь", "steps", 3),
                    Triple("Косметика", "face", 4),
                    Triple("Аптека", "local_pharmacy", 5),
                    Triple("Электроника", "devices", 6),
                    Triple("Для машины", "directions_car", 7),
                    Triple("Другое", "category", 8)
                )

                // nameUUIDFromBytes builds a version 3 UUID from the MD5 hash of the prefixed
                // name, so the same name always yields the same id; changing the prefix or a
                // category name changes the serverId that name produces.
                defaultCategories.forEach { (name, icon, sortOrder) ->
                    // Name-based UUID so default categories get the same serverId on every device
                    val deterministicId = UUID.nameUUIDFromBytes("default_category_$name".toByteArray()).toString()
                    db.execSQL(
                        """
                        INSERT OR IGNORE INTO `categories` (`serverId`, `name`, `icon`, `sortOrder`, `isDefault`, `version`, `syncState`, `isDeleted`, `createdAt`)
                        VALUES ('$deterministicId', '$name', '$icon', $sortOrder, 1, 1, 'LOCAL_ONLY', 0, $now)
                        """.trimIndent()
                    )
                }
            }
        }

        /**
         * Double-checked locking: the unlocked read returns an already built instance without
         * synchronizing, and INSTANCE is read again inside the lock so two threads that both saw
         * null build only one database. The builder receives applicationContext, so the singleton
         * does not keep an Activity or other short-lived context alive.
         */
        fun getInstance(context: Context): ShoppingDatabase {
            val currentInstance = INSTANCE
            if (currentInstance != null) {
                return currentInstance
            }
            return synchronized(this) {
                val newInstance = INSTANCE
                if (newInstance != null) {
                    newInstance
                } else {
                    // Room chains migrations by their start and end versions, so a version 7
                    // install runs 7→8, 8→9 and 9→10 in that order. fallbackToDestructiveMigration
                    // applies only when no chain reaches version 10 and then drops every table and
                    // its data. build() does not open the file; migrations or onCreate run on the
                    // first access to the database.
                    val created = Room.databaseBuilder(
                        context.applicationContext,
                        ShoppingDatabase::class.java,
                        "pokupki.db"
                    )
                        .addMigrations(
                            MIGRATION_1_2,
                            MIGRATION_2_3,
                            MIGRATION_3_4,
                            MIGRATION_4_5,
                            MIGRATION_5_6,
                            MIGRATION_6_7,
                            MIGRATION_7_8,
                            MIGRATION_8_9,
                            MIGRATION_9_10
                        )
                        .addCallback(DATABASE_CALLBACK)
                        .fallbackToDestructiveMigration()
                        .build()
                    // INSTANCE is assigned only after build() returns, so lock-free readers never
                    // see a partly built database.
                    INSTANCE = created
                    created
                }
            }
        }
    }
}
