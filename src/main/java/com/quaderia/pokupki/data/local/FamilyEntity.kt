/*
 * Cached family row keyed by serverId; myRole defaults to "MEMBER", and timestamps are stored as
 * strings.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "families")
data class FamilyEntity(
    @PrimaryKey val serverId: String,
    val name: String,
    val ownerId: String,
    val avatarUrl: String? = null,
    val myRole: String = "MEMBER",
    val memberCount: Int = 1,
    val createdAt: String = "",
    val updatedAt: String = ""
)
