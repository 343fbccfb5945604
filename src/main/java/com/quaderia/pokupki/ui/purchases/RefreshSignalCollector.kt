/*
 * Turns each Unit refresh signal into the string "refresh" for a downstream string collector.
 */
package com.quaderia.pokupki.ui.purchases

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshSignalCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        downstream.emit("refresh")
    }
}
