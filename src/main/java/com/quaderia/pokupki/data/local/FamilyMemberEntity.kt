/*
 * Room row for a user's family membership, storing profile copies and a role.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * userId is the key, so a user has at most one row across all families.
 */
@Entity(tableName = "family_members", indices = [Index("familyId")])
data class FamilyMemberEntity(
    @PrimaryKey val userId: String,
    val familyId: String,
    val username: String = "",
    val uniqueTag: String = "",
    val displayName: String,
    val avatarUrl: String? = null,
    val role: String,
    val joinedAt: String = ""
)
