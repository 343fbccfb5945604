/*
 * Room row for one category, with mapping to and from the domain Category. The domain model has no
 * serverId, version, syncState or isDeleted, so toEntity leaves them at their defaults:
 * LOCAL_ONLY, version 1, not deleted.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.quaderia.pokupki.data.model.Category

@Entity(
    tableName = "categories",
    indices = [Index(value = ["name"], unique = true), Index("sortOrder"), Index("serverId")]
)
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val serverId: String? = null,
    val name: String,
    val icon: String,
    val sortOrder: Int = 0,
    val isDefault: Boolean = false,
    val version: Long = 1,
    val syncState: String = "LOCAL_ONLY",
    val isDeleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
) {
    fun toDomain() = Category(
        id = id,
        name = name,
        icon = icon,
        sortOrder = sortOrder,
        isDefault = isDefault,
        createdAt = createdAt
    )
}

/**
 * Trimming the name means "Milk " and "Milk" clash on the unique name index.
 */
fun Category.toEntity() = CategoryEntity(
    id = id,
    name = name.trim(),
    icon = icon,
    sortOrder = sortOrder,
    isDefault = isDefault,
    createdAt = createdAt
)
