package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.quaderia.pokupki.data.model.Category
import com.quaderia.pokupki.data.model.ShoppingItem

/**
 * The table as MIGRATION_2_3 … MIGRATION_9_10 build it, without foreign keys: the repository
 * deletes a list's items and moves a category's items itself. normalizedName is indexed for the
 * duplicate lookups in ShoppingDao.
 */
@Entity(
    tableName = "shopping_items",
    indices = [
        Index("normalizedName"), Index("listId"), Index("categoryId"), Index("isCompleted"),
        Index("serverId"), Index("isDeleted")
    ]
)
/**
 * An insert that relies on the categoryId default of 1 succeeds only if a category row with id 1
 * exists. normalizedName holds the trimmed, lowercased name, as toEntity builds it: "  Milk "
 * becomes "milk". toEntity also raises quantity 0 to 1.
 */
data class ShoppingItemEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val serverId: String? = null,
    val listId: Long = 0,
    val categoryId: Long = 1,
    val name: String,
    val normalizedName: String,
    val quantity: Int,
    val note: String,
    val photoPath: String? = null,
    val isCompleted: Boolean,
    val completedByUserId: String? = null,
    val completedAt: Long? = null,
    val version: Long = 1,
    val syncState: String = "LOCAL_ONLY",
    val isDeleted: Boolean = false,
    val deletedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val lastUsedAt: Long
) {
    /**
     * Преобразование в доменную модель [ShoppingItem].
     */
    fun toDomain(category: Category? = null) = ShoppingItem(
        id = id,
        listId = listId,
        categoryId = categoryId,
        name = name,
        quantity = quantity,
        note = note,
        photoPath = photoPath,
        isCompleted = isCompleted,
        completedByUserId = completedByUserId,
        completedAt = completedAt,
        createdAt = createdAt,
        updatedAt = updatedAt,
        lastUsedAt = lastUsedAt,
        category = category
    )
}

/**
 * Extension для преобразования доменной модели [ShoppingItem] в Room-сущность [ShoppingItemEntity].
 */
fun ShoppingItem.toEntity() = ShoppingItemEntity(
    id = id,
    listId = listId,
    categoryId = categoryId,
    name = name.trim(),
    normalizedName = name.trim().lowercase(),
    quantity = quantity.coerceAtLeast(1),
    note = note.trim(),
    photoPath = photoPath,
    isCompleted = isCompleted,
    completedByUserId = completedByUserId,
    completedAt = completedAt,
    createdAt = createdAt,
    updatedAt = updatedAt,
    lastUsedAt = lastUsedAt
)
