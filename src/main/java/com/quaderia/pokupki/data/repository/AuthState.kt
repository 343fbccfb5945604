/*
 * Three session states: loading, signed out, or signed in with its UserDto.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.sync.model.UserDto

sealed class AuthState {
    object Loading : AuthState()
    object Unauthenticated : AuthState()
    data class Authenticated(val user: UserDto) : AuthState()
}
