/*
 * On each realtime event, whatever its text, refreshes incoming invitations, and refreshes the
 * active list's participants when that list has a server id.
 */
package com.quaderia.pokupki.ui.purchases

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeEventCollector(
    private val viewModel: PurchasesViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        try {
            viewModel.refreshIncomingInvitations()
            viewModel.uiState.value.activeList?.serverId?.let { viewModel.refreshParticipants(it) }
        } catch (e: Exception) {
            Log.e("PurchasesViewModel", "Error handling realtime event", e)
        }
    }
}
