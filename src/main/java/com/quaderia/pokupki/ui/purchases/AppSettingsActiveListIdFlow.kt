/*
 * Turns a settings flow into a flow of active list ids by wrapping each caller's collector while
 * it collects the source.
 */
package com.quaderia.pokupki.ui.purchases

import com.quaderia.pokupki.data.preferences.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppSettingsActiveListIdFlow(
    private val source: Flow<AppSettings>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        source.collect(AppSettingsActiveListIdCollector(collector))
    }
}
