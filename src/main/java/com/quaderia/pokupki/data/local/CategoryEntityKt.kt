@file:JvmName("CategoryEntityKt")

package com.quaderia.pokupki.data.local

import com.quaderia.pokupki.data.model.Category

/**
 * The name is trimmed, and the sync fields fall back to their defaults.
 */
fun Category.toEntity() = CategoryEntity(
    id = id,
    name = name.trim(),
    icon = icon,
    sortOrder = sortOrder,
    isDefault = isDefault,
    createdAt = createdAt
)
