/*
 * Maps frequent shopping items between the frequent_items Room table, keyed by normalizedName, and
 * the FrequentItem domain model. The table also holds sync and deletion fields that the domain
 * model does not carry.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.quaderia.pokupki.data.model.FrequentItem

/**
 * Room-сущность часто используемого предмета.
 */
@Entity(
    tableName = "frequent_items",
    indices = [
        Index(value = ["normalizedName"], unique = true),
        Index(value = ["serverId"]),
    ]
)
data class FrequentItemEntity(
    @PrimaryKey
    val normalizedName: String,
    val serverId: String? = null,
    val displayName: String,
    val usageCount: Int,
    val lastQuantity: Int,
    val lastCategory: String,
    val lastCategoryId: Long = 1L,
    val photoPath: String? = null,
    val version: Long = 1,
    val syncState: String = "LOCAL_ONLY",
    val isDeleted: Boolean = false,
    val lastUsedAt: Long
) {
    /**
     * serverId, version, syncState and isDeleted are left out, so code that reads through the
     * domain model never sees sync or deletion state.
     */
    fun toDomain() = FrequentItem(
        normalizedName = normalizedName,
        displayName = displayName,
        usageCount = usageCount,
        lastQuantity = lastQuantity,
        lastCategory = lastCategory,
        lastCategoryId = lastCategoryId,
        photoPath = photoPath,
        lastUsedAt = lastUsedAt
    )
}

/**
 * The sync fields take their defaults here (serverId null, version 1, syncState LOCAL_ONLY,
 * isDeleted false), so an entity rebuilt from a domain object loses any server link and sync
 * progress it had.
 */
fun FrequentItem.toEntity() = FrequentItemEntity(
    normalizedName = normalizedName,
    displayName = displayName,
    usageCount = usageCount,
    lastQuantity = lastQuantity,
    lastCategory = lastCategory,
    lastCategoryId = lastCategoryId,
    photoPath = photoPath,
    lastUsedAt = lastUsedAt
)
