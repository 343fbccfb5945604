/*
 * Maps the shopping_lists row to the domain ShoppingList and back; the row adds version, sync
 * state and soft-delete fields that the domain object does not carry.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.quaderia.pokupki.data.model.ShoppingList
import java.time.LocalDate

/**
 * The shopping_lists table as MIGRATION_2_3 … MIGRATION_7_8 build it; date is stored as an epoch
 * day through Converters.
 */
@Entity(tableName = "shopping_lists", indices = [Index("serverId"), Index("isDeleted")])
data class ShoppingListEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val serverId: String? = null,
    val title: String? = null,
    val date: LocalDate? = null,
    val location: String? = null,
    val role: String = "OWNER",
    val isShared: Boolean = false,
    val participantCount: Int = 1,
    val familyId: String? = null,
    val familyName: String? = null,
    val version: Long = 1,
    val syncState: String = "LOCAL_ONLY",
    val isDeleted: Boolean = false,
    val deletedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long
) {
    fun toDomain() = ShoppingList(
        id = id,
        serverId = serverId,
        title = title,
        date = date,
        location = location,
        role = role,
        isShared = isShared,
        participantCount = participantCount,
        familyId = familyId,
        familyName = familyName,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

/**
 * The sync fields take their defaults; callers copy in the stored ones.
 */
fun ShoppingList.toEntity() = ShoppingListEntity(
    id = id,
    serverId = serverId,
    title = title,
    date = date,
    location = location,
    role = role,
    isShared = isShared,
    participantCount = participantCount,
    familyId = familyId,
    familyName = familyName,
    createdAt = createdAt,
    updatedAt = updatedAt
)
