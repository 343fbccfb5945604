/*
 * Declares Room access for the loyalty_cards table. List reads return Flows that emit again
 * whenever the table changes, and single-card lookups are one-shot suspend calls. Writes find a
 * card either by its local id or by its serverId.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LoyaltyCardDao {

    /**
     * With REPLACE, a row that conflicts on a key is deleted and the new one inserted instead of
     * failing. The returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCard(card: LoyaltyCardEntity): Long

    @Update
    suspend fun updateCard(card: LoyaltyCardEntity)

    /**
     * Rows whose serverId is null never match this comparison. An unknown serverId updates nothing
     * and raises no error.
     */
    @Query("UPDATE loyalty_cards SET frontImagePath = :frontPath WHERE serverId = :serverId")
    suspend fun updateFrontPhotoByServerId(serverId: String, frontPath: String)

    @Query("UPDATE loyalty_cards SET backImagePath = :backPath WHERE serverId = :serverId")
    suspend fun updateBackPhotoByServerId(serverId: String, backPath: String)

    /**
     * Room stores Boolean as 0/1, so sorting DESC puts favourites first; within each group the
     * most recently used card comes first.
     */
    @Query("SELECT * FROM loyalty_cards ORDER BY isFavorite DESC, lastUsedAt DESC")
    fun getAllCards(): Flow<List<LoyaltyCardEntity>>

    @Query("SELECT * FROM loyalty_cards WHERE isFavorite = 1 ORDER BY lastUsedAt DESC")
    fun getFavoriteCards(): Flow<List<LoyaltyCardEntity>>

    @Query("SELECT * FROM loyalty_cards WHERE id = :id")
    suspend fun getCardById(id: Long): LoyaltyCardEntity?

    @Query("SELECT * FROM loyalty_cards WHERE id = :id")
    fun getCardByIdFlow(id: Long): Flow<LoyaltyCardEntity?>

    @Query("DELETE FROM loyalty_cards WHERE id = :id")
    suspend fun deleteCard(id: Long)

    @Query("DELETE FROM loyalty_cards")
    suspend fun deleteAll()

    /**
     * The default timestamp is taken at call time. Unlike updateLastUsed, this also stamps
     * updatedAt.
     */
    @Query("UPDATE loyalty_cards SET isFavorite = :isFavorite, updatedAt = :updatedAt WHERE id = :id")
    suspend fun setFavorite(id: Long, isFavorite: Boolean, updatedAt: Long = System.currentTimeMillis())

    @Query("UPDATE loyalty_cards SET lastUsedAt = :lastUsedAt WHERE id = :id")
    suspend fun updateLastUsed(id: Long, lastUsedAt: Long = System.currentTimeMillis())

    @Query("SELECT COUNT(*) FROM loyalty_cards")
    suspend fun getCardCount(): Int

    /**
     * Returns at most one row, or null when no card has this serverId.
     */
    @Query("SELECT * FROM loyalty_cards WHERE serverId = :serverId LIMIT 1")
    suspend fun getCardByServerId(serverId: String): LoyaltyCardEntity?

    @Query("SELECT * FROM loyalty_cards WHERE syncState = 'LOCAL_ONLY'")
    suspend fun getLocalOnlyCards(): List<LoyaltyCardEntity>

    /**
     * The query is wrapped in % wildcards, so an empty string matches every card. A % or _ inside
     * the query also acts as a wildcard, and SQLite LIKE ignores case only for ASCII letters.
     */
    @Query("SELECT * FROM loyalty_cards WHERE merchantName LIKE '%' || :query || '%' OR barcodeValue LIKE '%' || :query || '%' ORDER BY isFavorite DESC, lastUsedAt DESC")
    fun searchCards(query: String): Flow<List<LoyaltyCardEntity>>
}
