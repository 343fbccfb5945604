/*
 * Adapts a Unit signal flow into a string flow whose collectors receive "refresh" for every source
 * emission.
 */
package com.quaderia.pokupki.ui.purchases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshSignalFlow(
    private val source: Flow<Unit>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(RefreshSignalCollector(collector))
    }
}
