/*
 * Serializable request body with a single field, the name string.
 */
package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateFamilyRequest(val name: String)
