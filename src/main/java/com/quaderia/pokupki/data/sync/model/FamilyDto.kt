/*
 * Serializable family record whose properties all have defaults, so input missing any field still
 * decodes.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * An absent role or count decodes as MEMBER or 1, absent strings as empty and avatarUrl as null.
 */
@Serializable
data class FamilyDto(
    val id: String = "",
    val name: String = "",
    val ownerId: String = "",
    val avatarUrl: String? = null,
    val myRole: String = "MEMBER",
    val memberCount: Int = 1,
    val createdAt: String = "",
    val updatedAt: String = ""
)
