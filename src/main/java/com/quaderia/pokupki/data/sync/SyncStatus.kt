/*
 * Sync state is one of five cases: Synced keeps the last success time, and Error keeps a message
 * and the attempt time.
 */
package com.quaderia.pokupki.data.sync

sealed class SyncStatus {
    object Idle : SyncStatus()
    object Syncing : SyncStatus()
    data class Synced(val lastSyncTimestamp: Long) : SyncStatus()
    object Offline : SyncStatus()
    data class Error(
        val message: String,
        val lastAttemptTimestamp: Long
    ) : SyncStatus()
}
