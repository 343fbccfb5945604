/*
 * Serializable request body that holds only a new family name.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFamilyRequest(
    val name: String
)
