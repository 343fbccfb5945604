/*
 * Declares storage for loyalty cards keyed by a Long id. The functions that return Flow are for
 * observing cards and favourites, while the suspend functions do one-off reads and writes.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.model.LoyaltyCard

import kotlinx.coroutines.flow.Flow

interface LoyaltyCardRepository {
    fun getAllCards(): Flow<List<LoyaltyCard>>
    fun getFavoriteCards(): Flow<List<LoyaltyCard>>
    fun getCardByIdFlow(id: Long): Flow<LoyaltyCard?>
    fun searchCards(query: String): Flow<List<LoyaltyCard>>
    
    suspend fun getCardById(id: Long): LoyaltyCard?
    suspend fun insertCard(card: LoyaltyCard): Long
    suspend fun updateCard(card: LoyaltyCard)
    suspend fun deleteCard(id: Long)
    suspend fun setFavorite(id: Long, isFavorite: Boolean)
    suspend fun updateLastUsed(id: Long)
}
