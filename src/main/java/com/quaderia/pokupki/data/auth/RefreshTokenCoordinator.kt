/*
 * Coordinates access-token use and refresh-token rotation for requests that need authorization.
 * withValidToken reads the stored access token and runs the caller's action with it. A 401-style
 * error triggers forceRefresh with the token that was used, followed by one retry; a missing token
 * triggers a refresh before the first attempt. forceRefresh runs refreshes one at a time behind a
 * mutex, and under the lock it first tries to reuse a token that another caller already stored or
 * that was refreshed within the last 3 seconds. Refresh failures are split into revocation and
 * transient errors, and the two handlers map these back to AuthApiResult values.
 */
package com.quaderia.pokupki.data.auth

import android.util.Log
import com.quaderia.pokupki.data.sync.AuthApiClient
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.refreshTokenDetailed
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single-owner gateway for refresh-token rotation.
 * Ensures only ONE refresh call is active at a time, so concurrent callers
 * and multiple requests returning 401 at the same moment share a single refresh.
 */
class RefreshTokenCoordinator(
    private val tokenStorage: AuthTokenStorage,
    private val authApiClient: AuthApiClient
) {
    private val refreshMutex = Mutex()
    /**
     * Written only after a successful refresh inside the lock; the initial 0 makes the grace check
     * fail until the first refresh, since the current time minus 0 is far above the window.
     */
    private var lastRefreshTimestampMs: Long = 0L

    companion object {
        private const val TAG = "RefreshTokenCoordinator"
        /**
         * Example: a refresh finishing at t=10000 lets a call at t=12500 reuse the stored token
         * (2500 < 3000), while a call at t=13000 goes to the server again.
         */
        private const val REFRESH_GRACE_PERIOD_MS = 3000L // Reuse fresh token in 3s cooldown
    }

    /**
     * Executes an operation with an access token, refreshing the token first when none is stored
     * and retrying once after a coordinated refresh when the operation reports 401.
     */
    suspend fun <T> withValidToken(
        action: suspend (accessToken: String) -> AuthApiResult<T>
    ): AuthApiResult<T> {
        val currentToken = tokenStorage.getAccessToken()
        // No previous token is passed here, so forceRefresh reads storage for its comparison
        // value.
        if (currentToken.isNullOrBlank()) {
            val refreshResult = forceRefresh()
            return handleSilentRefresh(refreshResult, action)
        }

        val initialResult = action(currentToken)
        // Only Error results whose code passes isUnauthorized lead to a refresh; success and
        // NetworkError results are returned unchanged.
        if (initialResult is AuthApiResult.Error && isUnauthorized(initialResult.code)) {
            Log.d(TAG, "Received 401 with code ${initialResult.code}, initiating coordinated refresh")
            // Passing the token that failed lets forceRefresh detect that a concurrent caller has
            // already replaced it.
            val refreshResult = forceRefresh(currentToken)
            return handleRefresh(refreshResult, action)
        }

        return initialResult
    }

    /**
     * Used when no token was stored before the first attempt; a revocation keeps the refresh's own
     * code, such as NO_TOKEN, instead of SESSION_REVOKED.
     */
    private suspend fun <T> handleSilentRefresh(
        refreshResult: RefreshResult,
        action: suspend (accessToken: String) -> AuthApiResult<T>
    ): AuthApiResult<T> {
        return when (refreshResult) {
            is RefreshResult.Success -> action(refreshResult.accessToken)
            is RefreshResult.TransientError -> AuthApiResult.NetworkError("Сеть временно недоступна")
            is RefreshResult.SessionRevoked -> AuthApiResult.Error(refreshResult.code, refreshResult.message)
        }
    }

    private suspend fun <T> handleRefresh(
        refreshResult: RefreshResult,
        action: suspend (accessToken: String) -> AuthApiResult<T>
    ): AuthApiResult<T> {
        return when (refreshResult) {
            is RefreshResult.Success -> {
                Log.d(TAG, "Refresh succeeded, retrying original request with new token")
                // The retry calls action directly rather than withValidToken, so a second 401 is
                // returned as is and does not trigger another refresh.
                action(refreshResult.accessToken)
            }
            is RefreshResult.TransientError -> {
                Log.w(TAG, "Refresh failed due to transient error (${refreshResult.code}): ${refreshResult.message}. Preserving session.")
                AuthApiResult.NetworkError("Сетевая ошибка при обновлении сессии: ${refreshResult.message}")
            }
            is RefreshResult.SessionRevoked -> {
                Log.e(TAG, "[AUTH_SESSION_REVOKED] Refresh token definitively revoked: ${refreshResult.message}")
                // Whatever code the server sent, a revocation is reported under the single code
                // SESSION_REVOKED.
                AuthApiResult.Error("SESSION_REVOKED", refreshResult.message)
            }
        }
    }

    /**
     * Forces a refresh of the access token using the stored refresh token.
     * Enforces mutual exclusion to prevent concurrent refreshes.
     * Only definitive server-side revocations end the session; other failures are transient.
     */
    suspend fun forceRefresh(previousAccessToken: String? = null): RefreshResult {
        // This value is captured before waiting for the lock, so the comparison inside the lock
        // reveals refreshes that finished during the wait.
        val usedOldToken = previousAccessToken ?: tokenStorage.getAccessToken()

        refreshMutex.withLock {
            // Re-check token in storage under lock (dogpile protection)
            val currentStored = tokenStorage.getAccessToken()
            // Example: callers A and B both fail with token X; A refreshes to Y; B then takes the
            // lock, sees Y instead of X and returns Y without a server call. Both tokens must be
            // non-blank for this to apply.
            if (!usedOldToken.isNullOrBlank() && !currentStored.isNullOrBlank() && currentStored != usedOldToken) {
                Log.i(TAG, "[AUTH_REFRESH_SUCCESS] Reusing token already refreshed by concurrent caller")
                return RefreshResult.Success(currentStored)
            }

            // Grace period
            val now = System.currentTimeMillis()
            // This check applies even when the stored token equals the one that failed, so a 401
            // arriving within the window returns that same token.
            if (!currentStored.isNullOrBlank() && now - lastRefreshTimestampMs < REFRESH_GRACE_PERIOD_MS) {
                Log.i(TAG, "[AUTH_REFRESH_SUCCESS] Reusing freshly refreshed token within cooldown window")
                return RefreshResult.Success(currentStored)
            }

            val refreshToken = tokenStorage.getRefreshToken()
            if (refreshToken.isNullOrBlank()) {
                Log.w(TAG, "[AUTH_SESSION_REVOKED] No refresh token present in storage")
                return RefreshResult.SessionRevoked("NO_TOKEN", "Сессия отсутствует")
            }

            Log.i(TAG, "[AUTH_REFRESH_START] Dispatching single refresh request to server")
            return when (val apiResult = authApiClient.refreshTokenDetailed(refreshToken)) {
                is AuthApiResult.Success -> {
                    val response = apiResult.data
                    // Both tokens are persisted before the timestamp is set, so the grace window
                    // starts only after the new tokens are in storage.
                    tokenStorage.updateAccessToken(response.accessToken, response.refreshToken)
                    lastRefreshTimestampMs = System.currentTimeMillis()
                    Log.i(TAG, "[AUTH_REFRESH_SUCCESS] Tokens refreshed and persisted successfully")
                    RefreshResult.Success(response.accessToken)
                }
                is AuthApiResult.Error -> {
                    // Only codes and messages recognized by isDefinitiveRevocation end the
                    // session; every other error code leaves the stored tokens untouched.
                    if (isDefinitiveRevocation(apiResult.code, apiResult.message)) {
                        Log.e(TAG, "[AUTH_SESSION_REVOKED] Server permanently revoked session: ${apiResult.code} - ${apiResult.message}")
                        RefreshResult.SessionRevoked(apiResult.code, apiResult.message)
                    } else {
                        // Any other server error is treated as transient and keeps the session
                        Log.w(TAG, "[AUTH_REFRESH_FAILED] Non-revocation server error: ${apiResult.code} - ${apiResult.message}")
                        RefreshResult.TransientError(apiResult.code, apiResult.message)
                    }
                }
                is AuthApiResult.NetworkError -> {
                    Log.w(TAG, "[AUTH_REFRESH_FAILED] Network error during refresh: ${apiResult.message}. Preserving session.")
                    RefreshResult.TransientError("NETWORK_ERROR", apiResult.message)
                }
            }
        }
    }

    private fun isUnauthorized(code: String): Boolean {
        // Because the check is a substring match, any code containing "401", for example
        // "HTTP_401", counts as unauthorized.
        return code == "UNAUTHORIZED" || code == "401" || code.contains("401")
    }

    /**
     * Validates if the server error code and description denote a definitive,
     * undeniable revocation of the refresh-token session.
     */
    private fun isDefinitiveRevocation(code: String, message: String): Boolean {
        // Uppercasing makes both the code and message checks case-insensitive, and this also
        // applies to the Cyrillic substrings.
        val upperMsg = message.uppercase()
        val upperCode = code.uppercase()

        if (upperCode == "INVALID_TOKEN" ||
            upperCode == "TOKEN_EXPIRED_OR_REVOKED" ||
            upperCode == "REPLAY_ATTACK_DETECTED" ||
            upperCode == "SESSION_REVOKED"
        ) {
            return true
        }

        // A 401-style code counts as revocation only when the message names an invalid, expired,
        // revoked or replayed token; a bare 401 is treated as transient.
        if (isUnauthorized(code)) {
            return upperMsg.contains("INVALID_TOKEN") ||
                    upperMsg.contains("TOKEN_EXPIRED") ||
                    upperMsg.contains("REVOKED") ||
                    upperMsg.contains("REPLAY_ATTACK") ||
                    upperMsg.contains("НЕДЕЙСТВИТЕЛЬНЫЙ") || // Russian server messages
                    upperMsg.contains("ИСТЕКЛА") || // Russian server messages
                    upperMsg.contains("ОТОЗВАНА") // Russian server messages
        }

        return false
    }

    /**
     * These are the three outcomes of forceRefresh; only SessionRevoked means the stored refresh
     * token can no longer be used.
     */
    sealed class RefreshResult {
        data class SessionRevoked(val code: String, val message: String) : RefreshResult()
        data class Success(val accessToken: String) : RefreshResult()
        data class TransientError(val code: String, val message: String) : RefreshResult()
    }
}
