package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * Timestamps are ISO-8601 UTC text, stored and ordered as such.
 */
@Serializable
data class NotificationDto(
    val id: String,
    val userId: String = "",
    val type: String,
    val title: String,
    val body: String,
    val relatedEntityType: String? = null,
    val relatedEntityId: String? = null,
    val isRead: Boolean = false,
    val createdAt: String,
    val readAt: String? = null
)
