/*
 * Treats every emitted string, whatever its value, as a signal to refresh the family from the
 * repository.
 */
package com.quaderia.pokupki.ui.family

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

class FamilyEventCollector(
    private val model: FamilyViewModel
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        try {
            model.familyRepository.refreshFamily()
        } catch (e: Exception) {
            // Failures are logged and swallowed, so later events still reach this collector.
            Log.e("FamilyViewModel", "Error handling family event", e)
        }
    }
}
