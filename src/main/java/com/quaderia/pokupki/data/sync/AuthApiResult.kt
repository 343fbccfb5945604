/*
 * Models an auth call's outcome: parsed data, a server-reported code and message, or a connection
 * failure.
 */
package com.quaderia.pokupki.data.sync

sealed class AuthApiResult<out T> {
    data class Success<out T>(val data: T) : AuthApiResult<T>()
    data class Error(val code: String, val message: String) : AuthApiResult<Nothing>()
    data class NetworkError(val message: String) : AuthApiResult<Nothing>()
}
