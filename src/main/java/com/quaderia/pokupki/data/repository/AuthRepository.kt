/*
 * Defines the contract for accounts: sign-in and registration, email verification and password
 * reset, two-factor and email one-time codes, active sessions, and the user's profile and search.
 * Current sign-in status is published through authState. checkSession, refreshProfile and logout
 * return nothing, so their effect can be seen only through state such as authState. Fifteen
 * members have default bodies that return AuthApiResult.Error with code "UNSUPPORTED" and do no
 * work, so an implementation may leave them out and callers of those members must handle that
 * error.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.model.AuthResponse
import com.quaderia.pokupki.data.sync.model.EmailOtpSetupResponse
import com.quaderia.pokupki.data.sync.model.PublicUserDto
import com.quaderia.pokupki.data.sync.model.TagAvailabilityDto
import com.quaderia.pokupki.data.sync.model.TwoFactorConfirmResponse
import com.quaderia.pokupki.data.sync.model.TwoFactorSetupResponse
import com.quaderia.pokupki.data.sync.model.TwoFactorStatusResponse
import com.quaderia.pokupki.data.sync.model.UserDto
import com.quaderia.pokupki.data.sync.model.UserSessionDto

import kotlinx.coroutines.flow.StateFlow

interface AuthRepository {
    /**
     * A StateFlow always holds a value, so a new collector gets Loading, Unauthenticated or
     * Authenticated at once instead of waiting for the next change.
     */
    val authState: StateFlow<AuthState>
    suspend fun login(login: String, password: String): AuthApiResult<AuthResponse>
    suspend fun register(email: String, username: String, displayName: String, password: String): AuthApiResult<AuthResponse>
    suspend fun checkSession()
    suspend fun verifyEmail(email: String, code: String): AuthApiResult<Boolean>
    /**
     * The default body returns the UNSUPPORTED error, so an implementation that overrides none of
     * the two-factor members still compiles and reports a failure rather than throwing.
     */
    suspend fun confirm2Fa(code: String): AuthApiResult<TwoFactorConfirmResponse> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun resendVerification(email: String): AuthApiResult<Boolean>
    suspend fun requestPasswordReset(email: String): AuthApiResult<Boolean>
    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String): AuthApiResult<Boolean>
    /**
     * twoFactorCode defaults to null, so callers can omit it; the default body ignores all three
     * arguments.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String, twoFactorCode: String? = null): AuthApiResult<Boolean> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    
    suspend fun get2FaStatus(): AuthApiResult<TwoFactorStatusResponse> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun setup2Fa(): AuthApiResult<TwoFactorSetupResponse> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun regenerateBackupCodes(currentPassword: String, code: String? = null): AuthApiResult<List<String>> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun disable2Fa(currentPassword: String, code: String): AuthApiResult<Boolean> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    
    /**
     * The same kind of challengeToken is also taken by confirmEmailOtp and resendLoginEmailOtp.
     */
    suspend fun login2Fa(challengeToken: String, code: String): AuthApiResult<AuthResponse> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun setupEmailOtp(): AuthApiResult<EmailOtpSetupResponse> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun resendSetupEmailOtp(): AuthApiResult<EmailOtpSetupResponse> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun confirmEmailOtp(code: String, challengeToken: String? = null): AuthApiResult<TwoFactorConfirmResponse> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun resendLoginEmailOtp(challengeToken: String): AuthApiResult<Boolean> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun sendActionEmailOtp(): AuthApiResult<Boolean> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    
    suspend fun getActiveSessions(): AuthApiResult<List<UserSessionDto>> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun revokeSession(sessionId: String): AuthApiResult<Boolean> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    suspend fun revokeAllSessions(currentPassword: String, twoFactorCode: String? = null): AuthApiResult<Boolean> = AuthApiResult.Error("UNSUPPORTED", "Not supported")
    
    suspend fun refreshProfile()
    suspend fun checkUsername(username: String): AuthApiResult<Boolean>
    suspend fun checkTagAvailability(tag: String): AuthApiResult<TagAvailabilityDto>
    /**
     * Every field defaults to null, so callers pass by name only the fields they mean to send;
     * success carries a UserDto.
     */
    suspend fun updateProfile(displayName: String? = null, username: String? = null, uniqueTag: String? = null, avatarUrl: String? = null): AuthApiResult<UserDto>
    /**
     * limit is 20 when the caller omits it.
     */
    suspend fun searchUsers(query: String, limit: Int = 20): AuthApiResult<List<PublicUserDto>>
    suspend fun logout()
}
