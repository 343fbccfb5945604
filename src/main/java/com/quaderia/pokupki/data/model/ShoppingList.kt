package com.quaderia.pokupki.data.model

import java.time.LocalDate

/**
 * Список покупок. Может быть личным, общим или принадлежать семье.
 */
data class ShoppingList(
    val id: Long = 0,
    val serverId: String? = null,
    val title: String? = null,
    val date: LocalDate? = null,
    val location: String? = null,
    val role: String = "OWNER",
    val isShared: Boolean = false,
    val participantCount: Int = 1,
    /** Если список принадлежит семье — её id. null = личный/приватный. */
    val familyId: String? = null,
    val familyName: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
