package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * A realtime list-sharing or family event. type is one of SHARED_WITH_ME, FAMILY_SHARED,
 * PARTICIPANT_JOINED, PARTICIPANT_LEFT, LIST_DELETED, PARTICIPANT_REMOVED, ROLE_UPDATED,
 * FAMILY_ROLE_UPDATED, or the app's own REFRESH.
 */
@Serializable
data class ListShareEventDto(
    val type: String,
    val listId: String = "",
    val listName: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderAvatar: String? = null,
    val targetUserId: String? = null,
    val familyId: String? = null,
    val message: String = "",
    val timestamp: Long = 0L
)
