/*
 * Holds one category record; id defaults to 0 and createdAt to construction time.
 */
package com.quaderia.pokupki.data.model

data class Category(
    val id: Long = 0,
    val name: String,
    val icon: String = "category", // Material icon name
    val sortOrder: Int = 0,
    val isDefault: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
