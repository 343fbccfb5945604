/*
 * Holds usage data for one item name; lastCategoryId defaults to 1 and photoPath to null.
 */
package com.quaderia.pokupki.data.model

data class FrequentItem(
    val normalizedName: String,
    val displayName: String,
    val usageCount: Int,
    val lastQuantity: Int,
    val lastCategory: String,
    val lastCategoryId: Long = 1L,
    val photoPath: String? = null,
    val lastUsedAt: Long
)
