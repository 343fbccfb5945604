/*
 * Room row for an invitation to join a family, holding copies of the family name and sender
 * profile beside their ids.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Separate indexes speed lookups by family and by receiver.
 */
@Entity(tableName = "family_invitations", indices = [Index("familyId"), Index("receiverId")])
data class FamilyInvitationEntity(
    @PrimaryKey val id: String,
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
