package com.quaderia.pokupki.data.sync

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent storage for the last synced sequence cursor.
 * Uses a dedicated SharedPreferences file.
 */
class SyncCursorStorage(context: Context) {

    /**
     * Kept in its own file so clear() wipes only the cursor, never other preferences.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "pokupki_sync_cursor",
        Context.MODE_PRIVATE
    )

    companion object {
        private const val KEY_LAST_SEQ = "last_synced_seq"
    }

    /**
     * Get the last synchronized server sequence ID.
     */
    var lastSyncedSequence: Long
        get() = prefs.getLong(KEY_LAST_SEQ, 0L)
        set(sequence) = prefs.edit().putLong(KEY_LAST_SEQ, sequence).apply()

    /**
     * Clear synchronization cursor.
     */
    fun clear() {
        // With the key gone the cursor reads as 0, so every event is applied again.
        prefs.edit().clear().apply()
    }
}
