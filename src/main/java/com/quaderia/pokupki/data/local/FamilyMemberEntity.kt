package com.quaderia.pokupki.data.local

/**
 * Username, tag and joinedAt default to empty; only avatarUrl is nullable.
 */
data class FamilyMemberEntity(
    val userId: String,
    val familyId: String,
    val username: String = "",
    val uniqueTag: String = "",
    val displayName: String,
    val avatarUrl: String? = null,
    val role: String,
    val joinedAt: String = ""
)
