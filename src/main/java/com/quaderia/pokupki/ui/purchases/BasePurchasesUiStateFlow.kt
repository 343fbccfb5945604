/*
 * Exposes an array of source flows as one flow of purchase-screen states. It uses the coroutines
 * library's internal combine, which the file-level suppression makes reachable. Each combined
 * array goes to emitBasePurchasesUiState, so the flows must be in the slot order that function
 * reads.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.quaderia.pokupki.ui.purchases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * Поток, объединяющий исходные потоки в состояние экрана покупок.
 */
class BasePurchasesUiStateFlow(private val flows: Array<Flow<*>>) : Flow<PurchasesUiState> {
    override suspend fun collect(collector: FlowCollector<PurchasesUiState>) {
        // combine emits once every flow has a value, then rebuilds the whole state on each new
        // value from any flow.
        collector.combineInternal(flows, CombineArrayFactory(flows)) { os ->
            emitBasePurchasesUiState(os)
        }
    }
}
