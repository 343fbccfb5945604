/*
 * Serializable tag availability result, where tag and reason take defaults when absent from the
 * input.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class TagAvailabilityDto(
    val available: Boolean,
    val tag: String = "",
    val reason: String? = null
)
