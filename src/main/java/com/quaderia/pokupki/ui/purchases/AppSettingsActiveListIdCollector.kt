/*
 * Forwards only the active list id from each settings emission to the downstream collector and
 * waits for it to finish.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.preferences.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class AppSettingsActiveListIdCollector(
    private val downstream: FlowCollector<Long?>
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(value.activeListId)
    }
}
