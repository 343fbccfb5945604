package com.quaderia.pokupki.data.local

/**
 * Sender username, tag and creation time default to empty strings, not null.
 */
data class FamilyInvitationEntity(
    val id: String,
    val familyId: String,
    val familyName: String,
    val senderId: String,
    val senderUsername: String = "",
    val senderUniqueTag: String = "",
    val senderDisplayName: String,
    val senderAvatarUrl: String? = null,
    val receiverId: String,
    val status: String,
    val createdAt: String = "",
    val respondedAt: String? = null
)
