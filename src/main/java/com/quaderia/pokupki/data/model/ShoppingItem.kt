/*
 * Holds one shopping list item; its three timestamps default to construction time, completion
 * fields default to null, and categoryId defaults to 1 with category left unset.
 */
package com.quaderia.pokupki.data.model

data class ShoppingItem(
    val id: Long = 0,
    val listId: Long = 0,
    val categoryId: Long = 1,
    val name: String,
    val quantity: Int = 1,
    val note: String = "",
    val photoPath: String? = null,
    val isCompleted: Boolean = false,
    val completedByUserId: String? = null,
    val completedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val lastUsedAt: Long = System.currentTimeMillis(),
    val category: Category? = null
)
