package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * The envelope of every JSON reply of the backend: data on success, error otherwise.
 */
@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val error: ApiError? = null
)

@Serializable
data class ApiError(
    val code: String,
    val message: String = ""
)
