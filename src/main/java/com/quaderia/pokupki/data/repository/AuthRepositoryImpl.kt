/*
 * Keeps the app's signed-in state in a single StateFlow and ties each account action to token
 * storage, the auth API client and the sync machinery. On construction it restores a cached
 * session from stored tokens without touching the network; checkSession later confirms it against
 * the server and may log out. Successful register and login calls store tokens first, then publish
 * Authenticated, merge local data, open the sync socket and schedule a sync, in that order. Logout
 * undoes this: it revokes and clears tokens, stops sync, wipes local tables and seeds one empty
 * local list. Most remaining methods read the stored access token and pass the call straight to
 * the API client.
 */
package com.quaderia.pokupki.data.repository

import android.util.Log
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.auth.RefreshTokenCoordinator
import com.quaderia.pokupki.data.local.ShoppingDatabase
import com.quaderia.pokupki.data.local.ShoppingListEntity
import com.quaderia.pokupki.data.sync.AuthApiClient
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.FirstLoginMergeManager
import com.quaderia.pokupki.data.sync.SyncCursorStorage
import com.quaderia.pokupki.data.sync.SyncEngine
import com.quaderia.pokupki.data.sync.SyncWebSocketClient
import com.quaderia.pokupki.data.sync.model.AuthResponse
import com.quaderia.pokupki.data.sync.model.ChangePasswordRequest
import com.quaderia.pokupki.data.sync.model.DisableTwoFactorRequest
import com.quaderia.pokupki.data.sync.model.EmailOtpSetupResponse
import com.quaderia.pokupki.data.sync.model.PublicUserDto
import com.quaderia.pokupki.data.sync.model.RegenerateBackupCodesRequest
import com.quaderia.pokupki.data.sync.model.RevokeAllSessionsRequest
import com.quaderia.pokupki.data.sync.model.TagAvailabilityDto
import com.quaderia.pokupki.data.sync.model.TwoFactorConfirmResponse
import com.quaderia.pokupki.data.sync.model.TwoFactorSetupResponse
import com.quaderia.pokupki.data.sync.model.TwoFactorStatusResponse
import com.quaderia.pokupki.data.sync.model.UserDto
import com.quaderia.pokupki.data.sync.model.UserSessionDto
import com.quaderia.pokupki.data.sync.searchUsers
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The cursor storage, database and coordinator are optional; when cursorStorage or database is
 * null, logout simply skips clearing them.
 */
class AuthRepositoryImpl(
    private val tokenStorage: AuthTokenStorage,
    private val authApiClient: AuthApiClient,
    private val firstLoginMergeManager: FirstLoginMergeManager,
    private val syncWebSocketClient: SyncWebSocketClient,
    private val syncEngine: SyncEngine,
    private val cursorStorage: SyncCursorStorage? = null,
    private val database: ShoppingDatabase? = null,
    private val coordinator: RefreshTokenCoordinator? = null
) : AuthRepository {

    /**
     * Uses the injected coordinator if given, otherwise builds one from the same token storage and
     * API client on first use, so both paths share the stored tokens.
     */
    private val activeCoordinator: RefreshTokenCoordinator by lazy {
        coordinator ?: RefreshTokenCoordinator(tokenStorage, authApiClient)
    }

    /**
     * Starts as Loading, but the init block replaces it before the constructor returns, so
     * collectors normally see Authenticated or Unauthenticated first.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    override val authState: StateFlow<AuthState> = _authState.asStateFlow()

    init {
        restoreCachedSession()
    }

    /**
     * Decides the start state from local storage alone, so an offline app opens already signed in;
     * the server check happens later in checkSession.
     */
    private fun restoreCachedSession() {
        val refreshToken = tokenStorage.getRefreshToken()
        val accessToken = tokenStorage.getAccessToken()
        // The session counts as present if either token is non-blank; for example, a blank refresh
        // token with access token "abc" still gives Authenticated.
        if (refreshToken.isNullOrBlank() && accessToken.isNullOrBlank()) {
            _authState.value = AuthState.Unauthenticated
        } else {
            // Missing stored fields become empty strings, and displayName falls back to the
            // username before the empty string, so the cached user is never null-filled.
            val cachedUser = UserDto(
                id = tokenStorage.getUserId() ?: "",
                email = tokenStorage.getEmail() ?: "",
                username = tokenStorage.getUsername() ?: "",
                displayName = tokenStorage.getDisplayName() ?: tokenStorage.getUsername() ?: "",
                avatarUrl = tokenStorage.getAvatarUrl(),
                emailVerified = tokenStorage.isEmailVerified()
            )
            _authState.value = AuthState.Authenticated(cachedUser)
            // Logs the username, or the id when the username is blank.
            Log.i("AuthRepository", "[AUTH_RESTORE_START] Restored cached session for user: ${cachedUser.username.ifBlank { cachedUser.id }}")
        }
    }

    /**
     * Re-runs the same token presence test as the restore step, so a store cleared elsewhere moves
     * the state to Unauthenticated without a network call.
     */
    override suspend fun checkSession() {
        val refreshToken = tokenStorage.getRefreshToken()
        val accessToken = tokenStorage.getAccessToken()
        if (refreshToken.isNullOrBlank() && accessToken.isNullOrBlank()) {
            _authState.value = AuthState.Unauthenticated
            return
        }

        // Validate the session against the server and pick up profile changes
        val profileResult = activeCoordinator.withValidToken { token ->
            authApiClient.getProfile(token)
        }
        // The three branches differ in how much they trust the cached session: success refreshes
        // it, a network error keeps it untouched, and only listed error codes end it.
        when (profileResult) {
            is AuthApiResult.Success -> {
                val synced = profileResult.data
                // Writes the server profile to storage before publishing it, so a later cold start
                // restores the same values.
                tokenStorage.updateUserProfile(
                    displayName = synced.displayName,
                    username = synced.username,
                    emailVerified = synced.emailVerified,
                    avatarUrl = synced.avatarUrl
                )
                _authState.value = AuthState.Authenticated(synced)
                // Socket and sync start only after the server has accepted the session, not after
                // the cached restore in init.
                syncWebSocketClient.connect()
                syncEngine.triggerDebouncedSync()
            }
            is AuthApiResult.NetworkError -> {
                // State is left as it is, so the cached Authenticated user stays visible while
                // offline.
                Log.w("AuthRepository", "Network offline while checking session. Preserving cached session.")
            }
            is AuthApiResult.Error -> {
                val code = profileResult.code
                // Only these four codes count as a dead session; any other code, such as a server
                // error, keeps the user signed in.
                val isPermanent = code == "SESSION_REVOKED" || 
                                 code == "INVALID_TOKEN" || 
                                 code == "TOKEN_EXPIRED_OR_REVOKED" || 
                                 code == "REPLAY_ATTACK_DETECTED"
                if (isPermanent) {
                    Log.e("AuthRepository", "[AUTH_SESSION_REVOKED] Session permanently revoked ($code). Logging out.")
                    // Goes through the full logout, which also wipes the local tables, not only
                    // the tokens.
                    logout()
                } else {
                    Log.w("AuthRepository", "Non-fatal error checking session: $code. Preserving session.")
                }
            }
        }
    }

    override suspend fun register(
        email: String,
        username: String,
        displayName: String,
        password: String
    ): AuthApiResult<AuthResponse> {
        // Failed results are returned unchanged with no storage or state change.
        val result = authApiClient.register(email, username, displayName, password)
        if (result is AuthApiResult.Success) {
            val session = result.data
            // Tokens are saved before the state changes so anything reacting to Authenticated
            // already finds a token in storage.
            tokenStorage.saveTokens(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                userId = session.user.id,
                username = session.user.username,
                email = session.user.email,
                displayName = session.user.displayName,
                emailVerified = session.user.emailVerified,
                avatarUrl = session.user.avatarUrl
            )
            _authState.value = AuthState.Authenticated(session.user)

            // Merge local data into the new account
            firstLoginMergeManager.mergeLocalData()
            syncWebSocketClient.connect()
            syncEngine.triggerDebouncedSync()
        }
        return result
    }

    override suspend fun login(login: String, password: String): AuthApiResult<AuthResponse> {
        val result = authApiClient.login(login, password)
        if (result is AuthApiResult.Success) {
            val response = result.data
            // When the server asks for a second factor, the result goes back to the caller with no
            // tokens stored and the state unchanged; login2Fa finishes the sign-in.
            if (response.twoFactorRequired) {
                return result
            }
            tokenStorage.saveTokens(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                userId = response.user.id,
                username = response.user.username,
                email = response.user.email,
                displayName = response.user.displayName,
                emailVerified = response.user.emailVerified,
                avatarUrl = response.user.avatarUrl
            )
            _authState.value = AuthState.Authenticated(response.user)
            firstLoginMergeManager.mergeLocalData()
            syncWebSocketClient.connect()
            syncEngine.triggerDebouncedSync()
            
            // Auto-sync FCM push token upon login
            try {
                PokupkiApp.getInstance().syncFcmTokenIfAvailable()
            } catch (_: Exception) {}
        }
        return result
    }

    override suspend fun login2Fa(challengeToken: String, code: String): AuthApiResult<AuthResponse> {
        // On success this repeats the login success path: store tokens, publish the user, merge,
        // connect, sync and push token upload.
        val result = authApiClient.login2Fa(challengeToken, code)
        if (result is AuthApiResult.Success) {
            val session = result.data
            tokenStorage.saveTokens(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                userId = session.user.id,
                username = session.user.username,
                email = session.user.email,
                displayName = session.user.displayName,
                emailVerified = session.user.emailVerified,
                avatarUrl = session.user.avatarUrl
            )
            _authState.value = AuthState.Authenticated(session.user)
            firstLoginMergeManager.mergeLocalData()
            syncWebSocketClient.connect()
            syncEngine.triggerDebouncedSync()

            // Auto-sync FCM push token upon login
            try {
                PokupkiApp.getInstance().syncFcmTokenIfAvailable()
            } catch (_: Exception) {}
        }
        return result
    }

    override suspend fun verifyEmail(email: String, code: String): AuthApiResult<Boolean> {
        // A blank argument falls back to the stored email, and to the empty string if none is
        // stored.
        val activeEmail = if (email.isBlank()) tokenStorage.getEmail() ?: "" else email
        val result = authApiClient.verifyEmail(activeEmail, code)
        if (result is AuthApiResult.Success) {
            // Storage is updated even when the state is not Authenticated; the flow is only
            // rewritten for a signed-in user, keeping every other field of that user.
            tokenStorage.updateUserProfile(emailVerified = true)
            val currentAuthState = _authState.value
            if (currentAuthState is AuthState.Authenticated) {
                _authState.value = AuthState.Authenticated(currentAuthState.user.copy(emailVerified = true))
            }
        }
        return result
    }

    /**
     * Uses the same blank-email fallback as verifyEmail.
     */
    override suspend fun resendVerification(email: String): AuthApiResult<Boolean> {
        val activeEmail = if (email.isBlank()) tokenStorage.getEmail() ?: "" else email
        return authApiClient.resendVerification(activeEmail)
    }

    override suspend fun requestPasswordReset(email: String): AuthApiResult<Boolean> {
        return authApiClient.requestPasswordReset(email)
    }

    override suspend fun confirmPasswordReset(email: String, code: String, newPassword: String): AuthApiResult<Boolean> {
        return authApiClient.confirmPasswordReset(email, code, newPassword)
    }

    override suspend fun checkUsername(username: String): AuthApiResult<Boolean> {
        return authApiClient.checkUsername(username)
    }

    override suspend fun checkTagAvailability(tag: String): AuthApiResult<TagAvailabilityDto> {
        return authApiClient.checkTagAvailability(tag)
    }

    override suspend fun searchUsers(query: String, limit: Int): AuthApiResult<List<PublicUserDto>> {
        // Reads the stored access token directly rather than through the coordinator; only a null
        // token gives the local UNAUTHORIZED error.
        val token = tokenStorage.getAccessToken()
        if (token == null) {
            return AuthApiResult.Error("UNAUTHORIZED", "Пользователь не авторизован")
        }
        return authApiClient.searchUsers(query, limit, token)
    }

    override suspend fun updateProfile(
        displayName: String?,
        username: String?,
        uniqueTag: String?,
        avatarUrl: String?
    ): AuthApiResult<UserDto> {
        val accessToken = tokenStorage.getAccessToken()
        if (accessToken == null) {
            return AuthApiResult.Error("UNAUTHORIZED", "Пользователь не авторизован")
        }
        // The unique tag wins over the username; with uniqueTag null and username "anna", "anna"
        // is sent in both of the API client's tag and username slots.
        val tagToSave = uniqueTag ?: username
        val result = authApiClient.updateProfile(accessToken, displayName, tagToSave, tagToSave, avatarUrl)
        if (result is AuthApiResult.Success) {
            val user = result.data
            // A null or blank avatar in the server reply sets clearAvatar, so storage drops the
            // old avatar instead of keeping it.
            val avatarDeleted = user.avatarUrl.isNullOrBlank()
            tokenStorage.updateUserProfile(
                displayName = user.displayName,
                username = user.username,
                emailVerified = user.emailVerified,
                avatarUrl = user.avatarUrl,
                clearAvatar = avatarDeleted
            )
            // The server's user replaces the whole published user, not only the edited fields.
            _authState.value = AuthState.Authenticated(user)
        }
        return result
    }

    /**
     * Unlike updateProfile, this goes through the coordinator's withValidToken; any non-success
     * result leaves storage and state as they are.
     */
    override suspend fun refreshProfile() {
        val result = activeCoordinator.withValidToken { token ->
            authApiClient.getProfile(token)
        }
        if (result is AuthApiResult.Success) {
            val user = result.data
            val avatarDeleted = user.avatarUrl.isNullOrBlank()
            tokenStorage.updateUserProfile(
                displayName = user.displayName,
                username = user.username,
                emailVerified = user.emailVerified,
                avatarUrl = user.avatarUrl,
                clearAvatar = avatarDeleted
            )
            _authState.value = AuthState.Authenticated(user)
        }
    }

    /**
     * Each step runs even if an earlier one fails: push cleanup and table wiping swallow
     * exceptions, and the server logout result is ignored.
     */
    override suspend fun logout() {
        // 1. Unregister FCM push token and clear local notifications before clearing auth tokens
        try {
            val app = PokupkiApp.getInstance()
            app.notificationRepository.unregisterFcmToken()
            app.notificationRepository.clearLocalData()
        } catch (_: Exception) {}

        // 2. Revoke refresh token server-side
        val refreshToken = tokenStorage.getRefreshToken()
        // The refresh token is read before clearTokens, because after step 3 it is gone; no server
        // call is made when none is stored.
        if (!refreshToken.isNullOrBlank()) {
            authApiClient.logout(refreshToken)
        }

        // 3. Clear tokens and disconnect WebSocket sync
        tokenStorage.clearTokens()
        syncWebSocketClient.disconnect()
        // Clearing the sync cursor makes a later account start syncing from scratch instead of
        // from this account's position.
        cursorStorage?.clear()

        // 4. Wipe local tables and seed a default local list
        database?.let { db ->
            try {
                db.syncQueueDao().clearAll()
                db.loyaltyCardDao().deleteAll()
                db.frequentItemDao().deleteAll()
                db.shoppingDao().deleteAll()
                db.shoppingListDao().deleteAll()
                // Only custom categories are removed, and the defaults are restored, so the
                // category table is never left empty.
                db.categoryDao().deleteAllCustom()
                db.categoryDao().restoreDefaultCategories()
                
                // Clear family states
                db.familyDao().clearFamily()
                db.familyDao().clearMembers()
                db.familyDao().clearInvitations()
                
                // Clear user-scoped notifications
                val previousId = tokenStorage.getUserId()
                if (!previousId.isNullOrBlank()) {
                    db.notificationDao().clearNotifications(previousId)
                }

                // Create a default local list immediately
                val now = System.currentTimeMillis()
                val initialLocalList = ShoppingListEntity(
                    id = 0L,
                    title = null,
                    date = LocalDate.now(),
                    version = 1L,
                    syncState = "LOCAL_ONLY",
                    createdAt = now,
                    updatedAt = now
                )
                db.shoppingListDao().insert(initialLocalList)
            } catch (_: Exception) {}
        }

        // Update UI state
        _authState.value = AuthState.Unauthenticated
    }

    /**
     * This and the following account security calls share one pattern: a null stored access token
     * returns a local UNAUTHORIZED error without any network request, otherwise the call is
     * forwarded with that token and the result is returned unchanged.
     */
    override suspend fun get2FaStatus(): AuthApiResult<TwoFactorStatusResponse> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.get2FaStatus(accessToken)
    }

    override suspend fun setup2Fa(): AuthApiResult<TwoFactorSetupResponse> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.setup2Fa(accessToken)
    }

    override suspend fun confirm2Fa(code: String): AuthApiResult<TwoFactorConfirmResponse> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.confirm2Fa(accessToken, code)
    }

    /**
     * Needs no access token, since it works from the challenge token of an unfinished login.
     */
    override suspend fun resendLoginEmailOtp(challengeToken: String): AuthApiResult<Boolean> {
        return authApiClient.resendLoginEmailOtp(challengeToken)
    }

    override suspend fun setupEmailOtp(): AuthApiResult<EmailOtpSetupResponse> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.setupEmailOtp(accessToken)
    }

    /**
     * The challenge token is optional and passed through as given, including null.
     */
    override suspend fun confirmEmailOtp(
        code: String,
        challengeToken: String?
    ): AuthApiResult<TwoFactorConfirmResponse> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.confirmEmailOtp(accessToken, code, challengeToken)
    }

    override suspend fun resendSetupEmailOtp(): AuthApiResult<EmailOtpSetupResponse> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.resendSetupEmailOtp(accessToken)
    }

    override suspend fun sendActionEmailOtp(): AuthApiResult<Boolean> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.sendActionEmailOtp(accessToken)
    }

    override suspend fun disable2Fa(currentPassword: String, code: String): AuthApiResult<Boolean> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        // Password and code are wrapped in a request object; the result is returned without
        // changing any local state.
        return authApiClient.disable2Fa(accessToken, DisableTwoFactorRequest(currentPassword, code))
    }

    override suspend fun regenerateBackupCodes(currentPassword: String, code: String?): AuthApiResult<List<String>> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.regenerateBackupCodes(accessToken, RegenerateBackupCodesRequest(currentPassword, code))
    }

    /**
     * Changing the password leaves the stored tokens and the published state as they are.
     */
    override suspend fun changePassword(currentPassword: String, newPassword: String, twoFactorCode: String?): AuthApiResult<Boolean> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.changePassword(accessToken, ChangePasswordRequest(currentPassword, newPassword, twoFactorCode))
    }

    override suspend fun getActiveSessions(): AuthApiResult<List<UserSessionDto>> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.getActiveSessions(accessToken)
    }

    override suspend fun revokeSession(sessionId: String): AuthApiResult<Boolean> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.revokeSession(accessToken, sessionId)
    }

    /**
     * Revoking all sessions does not call logout, so local tokens and data stay until checkSession
     * or another call meets a revoked session.
     */
    override suspend fun revokeAllSessions(currentPassword: String, twoFactorCode: String?): AuthApiResult<Boolean> {
        val accessToken = tokenStorage.getAccessToken()
            ?: return AuthApiResult.Error("UNAUTHORIZED", "Требуется авторизация")
        return authApiClient.revokeAllSessions(accessToken, RevokeAllSessionsRequest(currentPassword, twoFactorCode))
    }
}
