/*
 * Loads the list for each emitted active list id and publishes its role, then refreshes
 * participants when the list has a server id or clears participants and family otherwise.
 */
package com.quaderia.pokupki.ui.purchases

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveListRoleCollector(
    private val viewModel: PurchasesViewModel
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        // Null ids and ids with no stored list change nothing.
        if (value == null) return
        val activeList = viewModel.shoppingRepository.getListById(value)
        if (activeList != null) {
            viewModel.activeListRole.value = activeList.role
            val serverId = activeList.serverId
            if (serverId != null) {
                viewModel.refreshParticipants(serverId)
            } else {
                viewModel.activeListParticipants.value = emptyList()
                viewModel.activeListFamily.value = null
            }
        }
    }
}
