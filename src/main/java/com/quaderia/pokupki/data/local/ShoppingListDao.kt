/*
 * Room access to the shopping_lists table: a Flow of all lists in display order, plus suspend
 * lookups by local id, date or serverId and updates of the sharing fields. Several queries use
 * LIMIT 1 with no unique key behind it, so when rows share a date or serverId they return just one
 * arbitrary match.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

@Dao
interface ShoppingListDao {
    /**
     * date IS NULL yields 1 for undated lists, so with DESC they come first; dated lists follow
     * earliest first, and lists with equal dates sort by title, e.g. undated, then the earlier
     * date, then the later one.
     */
    @Query("SELECT * FROM shopping_lists ORDER BY date IS NULL DESC, date ASC, title ASC")
    fun getAllLists(): Flow<List<ShoppingListEntity>>

    @Query("SELECT * FROM shopping_lists WHERE id = :id")
    suspend fun getListById(id: Long): ShoppingListEntity?

    @Query("SELECT COUNT(*) FROM shopping_lists")
    suspend fun count(): Int

    /**
     * If several lists have no date, which one is returned is not defined.
     */
    @Query("SELECT * FROM shopping_lists WHERE date IS NULL LIMIT 1")
    suspend fun getUndatedList(): ShoppingListEntity?

    @Query("SELECT * FROM shopping_lists WHERE date = :date LIMIT 1")
    suspend fun getListByDate(date: LocalDate): ShoppingListEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(list: ShoppingListEntity): Long

    @Update
    suspend fun update(list: ShoppingListEntity)

    @Delete
    suspend fun delete(list: ShoppingListEntity)

    @Query("DELETE FROM shopping_lists WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * There is no ORDER BY, so which list comes back is up to SQLite when more than one exists;
     * the result is null only when the table is empty.
     */
    @Query("SELECT * FROM shopping_lists LIMIT 1")
    suspend fun getFirstList(): ShoppingListEntity?

    @Query("DELETE FROM shopping_lists")
    suspend fun deleteAll()

    /**
     * Matches a row by local id or by a serverId equal to the same value, so one call can update
     * two rows; familyId and familyName stay unchanged, unlike the WithFamily variant.
     */
    @Query("UPDATE shopping_lists SET role = :role, isShared = :isShared, participantCount = :participantCount WHERE id = :id OR serverId = :id")
    suspend fun updateSharingMetadata(id: Long, role: String, isShared: Boolean, participantCount: Int)

    @Query("SELECT * FROM shopping_lists WHERE syncState = 'LOCAL_ONLY'")
    suspend fun getLocalOnlyLists(): List<ShoppingListEntity>

    @Query("SELECT * FROM shopping_lists WHERE serverId = :serverId LIMIT 1")
    suspend fun getListByServerId(serverId: String): ShoppingListEntity?

    @Query("UPDATE shopping_lists SET role = :role, isShared = :isShared, participantCount = :participantCount WHERE serverId = :serverId")
    suspend fun updateSharingMetadataByServerId(serverId: String, role: String, isShared: Boolean, participantCount: Int)

    /**
     * Besides the sharing fields, this sets the family the list belongs to.
     */
    @Query("UPDATE shopping_lists SET role = :role, isShared = :isShared, participantCount = :participantCount, familyId = :familyId, familyName = :familyName WHERE serverId = :serverId")
    suspend fun updateSharingMetadataWithFamily(serverId: String, role: String, isShared: Boolean, participantCount: Int, familyId: String?, familyName: String?)
}
