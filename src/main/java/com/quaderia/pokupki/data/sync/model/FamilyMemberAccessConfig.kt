package com.quaderia.pokupki.data.sync.model

import kotlinx.serialization.Serializable

/**
 * Конфигурация роли и доступа для участника группы в облачном совместном доступе.
 *
 * @param userId ID пользователя.
 * @param role Роль участника.
 */
@Serializable
data class FamilyMemberAccessConfig(
    val userId: String,
    val role: String
)
