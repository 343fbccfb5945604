/*
 * Represents a sync API call's outcome as a closed set: the batch response on success, or a
 * network, server or auth failure with a message.
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.SyncBatchResponse

sealed class SyncApiResult {
    data class Success(val response: SyncBatchResponse) : SyncApiResult()
    data class NetworkError(val message: String) : SyncApiResult()
    data class ServerError(val code: Int, val message: String) : SyncApiResult()
    data class AuthError(val message: String) : SyncApiResult()
}
