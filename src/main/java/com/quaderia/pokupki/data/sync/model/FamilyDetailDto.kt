/*
 * Serializable family plus member list; both fields have defaults, so input missing either field
 * still decodes.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class FamilyDetailDto(
    val family: FamilyDto = FamilyDto(),
    val members: List<FamilyMemberDto> = emptyList()
)
