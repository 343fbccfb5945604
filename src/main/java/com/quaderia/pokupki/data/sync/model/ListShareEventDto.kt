package com.quaderia.pokupki.data.sync.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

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

private val eventJson = Json { ignoreUnknownKeys = true }

/** The realtime frames, read as events; a frame of another shape is skipped. */
fun Flow<String>.asListShareEvents(): Flow<ListShareEventDto> =
    mapNotNull { frame -> runCatching { eventJson.decodeFromString<ListShareEventDto>(frame) }.getOrNull() }
