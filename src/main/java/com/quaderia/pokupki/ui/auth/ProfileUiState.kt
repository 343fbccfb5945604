package com.quaderia.pokupki.ui.auth

import com.quaderia.pokupki.data.sync.model.UserDto

/**
 * Profile and profile-edit state. The inputs are refilled from the server user on every
 * Authenticated emission; updatedAt is the time of the last avatar change.
 */
data class ProfileUiState(
    val user: UserDto? = null,
    val displayNameInput: String = "",
    val usernameInput: String = "",
    val avatarUrlInput: String? = null,
    val usernameAvailable: Boolean = false,
    val usernameError: String? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val updatedAt: Long = 0L,
    val isLoggedOut: Boolean = false
)
