/*
 * Holds the immutable snapshot the people-search screen renders, from query text and flags to
 * results, friend relations and pending actions.
 */
package com.quaderia.pokupki.ui.people

import com.quaderia.pokupki.data.sync.model.PublicUserDto
import com.quaderia.pokupki.data.sync.model.SocialRelationshipsDto

data class PeopleSearchUiState(
    val query: String = "",
    val isLoading: Boolean = false,
    val results: List<PublicUserDto> = emptyList(),
    val errorMessage: String? = null,
    val hasSearched: Boolean = false,
    val relationships: SocialRelationshipsDto = SocialRelationshipsDto(),
    val actionInProgressUserIds: Set<String> = emptySet(),
    val currentUserId: String = "",
)
