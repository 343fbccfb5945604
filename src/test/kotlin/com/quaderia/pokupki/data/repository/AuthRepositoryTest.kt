/*
 * Drives the app's AuthRepository against a fresh stub backend in each test. Mailed verification,
 * reset and one-time codes are read back from the backend's mail log. TOTP codes are computed from
 * the secret with the stub's totp helper. Some tests call authApiClient directly to act as a
 * second device, outside the repository, so the app's stored session is the one being judged.
 * Results are unwrapped with data(), which fails the test on any non-Success result.
 */
package com.quaderia.pokupki.data.repository

import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.data.sync.model.AuthResponse
import com.quaderia.pokupki.data.sync.refreshTokenDetailed
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.totp

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    /**
     * Read through a getter, so every use goes to the app's current repository.
     */
    private val auth get() = app.authRepository

    /**
     * Casts to Success and returns its data. Anything else fails with the whole result in the
     * message, so the error code shows in the test output.
     */
    private fun <T> AuthApiResult<T>.data(): T = (this as? AuthApiResult.Success)?.data ?: error("expected success, got $this")

    private suspend fun registerAnna(): AuthResponse =
        auth.register("anna@example.org", "anna", "Anna", "password1").data()

    @Test
    fun newUserRegistersVerifiesLogsInEditsProfileAndLogsOut() = runBlocking<Unit> {
        // checkUsername is true while the name is free and turns false once registration takes it.
        assertTrue(auth.checkUsername("anna").data())
        registerAnna()
        assertFalse(auth.checkUsername("anna").data())
        // The code is the last word of the most recent mail to that address.
        assertTrue(auth.verifyEmail("anna@example.org", backend.lastCode("anna@example.org")).data())
        auth.logout()
        assertTrue(auth.authState.value is AuthState.Unauthenticated)

        auth.login("anna", "password1").data()
        val user = (auth.authState.value as AuthState.Authenticated).user
        // The login comes after verification, so the user in the new session must carry the
        // verified flag.
        assertTrue(user.emailVerified)
        assertEquals("Anna K", auth.updateProfile(displayName = "Anna K", username = "anna_k").data().displayName)
        // A three-byte file in the app cache is enough for the backend to accept an avatar upload
        // and return its URL.
        val photo = File(app.cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val avatarUrl = app.syncApiClient.uploadAvatar(photo).data()
        auth.updateProfile(avatarUrl = avatarUrl).data()
        // refreshProfile reloads the user from the server. The new username and avatar URL must
        // then show both in the auth state and in token storage.
        auth.refreshProfile()
        val edited = (auth.authState.value as AuthState.Authenticated).user
        assertEquals("anna_k", edited.username)
        assertEquals(avatarUrl, edited.avatarUrl)
        assertEquals(avatarUrl, app.authTokenStorage.getAvatarUrl())

        auth.logout()
        assertTrue(auth.authState.value is AuthState.Unauthenticated)
        // Logout must drop the stored refresh token as well as the in-memory state.
        assertEquals(null, app.authTokenStorage.getRefreshToken())
    }

    @Test
    fun aSessionLeftInALegacyFileIsTakenOverOnceAndEndsAtLogout() {
        // This writes a session into the legacy preferences file. Mode 0 is MODE_PRIVATE, and
        // commit writes it synchronously before storage reads it.
        app.getSharedPreferences("pokupki_auth", 0).edit().putString("refresh_token", "old-refresh").putString("user_id", "u1").commit()
        val storage = AuthTokenStorage(app)
        // A new AuthTokenStorage picks up the legacy refresh token.
        assertEquals("old-refresh", storage.getRefreshToken())
        storage.clearTokens()
        // The app starts again: the legacy file no longer signs the user in.
        assertFalse(AuthTokenStorage(app).isAuthenticated())
    }

    @Test
    fun secondFactorByTotpThenByEmailCode() = runBlocking<Unit> {
        registerAnna()
        val secret = auth.setup2Fa().data().secret
        // Confirming with a valid current TOTP code turns the factor on and returns 8 backup
        // codes.
        assertEquals(8, auth.confirm2Fa(totp(secret)).data().backupCodes.size)
        auth.logout()

        // With 2FA on, login returns a challenge instead of a session, so the app stays signed out
        // until login2Fa succeeds.
        val challenge = auth.login("anna", "password1").data()
        assertTrue(challenge.twoFactorRequired)
        assertTrue(auth.authState.value is AuthState.Unauthenticated)
        assertEquals("INVALID_CODE", (auth.login2Fa(challenge.challengeToken!!, "000000") as AuthApiResult.Error).code)
        // The same challenge token is used again after the failed attempt, so a wrong code must
        // not use it up.
        auth.login2Fa(challenge.challengeToken!!, totp(secret)).data()
        assertTrue(auth.authState.value is AuthState.Authenticated)

        // Switching to e-mail codes needs the TOTP factor off first.
        assertTrue(auth.disable2Fa("password1", totp(secret)).data())
        auth.setupEmailOtp().data()
        auth.confirmEmailOtp(backend.lastCode("anna@example.org")).data()
        auth.logout()
        // Login by e-mail address must work as well as by username.
        val emailChallenge = auth.login("anna@example.org", "password1").data()
        assertEquals("EMAIL", emailChallenge.secondFactorMethod)
        // Starting the e-mail challenge mails a fresh code, and that last code completes sign-in.
        auth.login2Fa(emailChallenge.challengeToken!!, backend.lastCode("anna@example.org")).data()
        assertEquals("EMAIL", auth.get2FaStatus().data().method)
    }

    @Test
    fun wrongPasswordAndRevokedRefreshTokenAreRefused() = runBlocking<Unit> {
        registerAnna()
        auth.logout()
        val wrong = auth.login("anna", "nope") as AuthApiResult.Error
        assertEquals("INVALID_CREDENTIALS", wrong.code)
        assertEquals("Неверный логин или пароль", wrong.message)

        auth.login("anna", "password1").data()
        // Someone else spends the stored refresh token: the app's own use of it is then a replay,
        // which ends the session, and the app signs out.
        app.authApiClient.refreshTokenDetailed(app.authTokenStorage.getRefreshToken()!!).data()
        // checkSession makes the app use its now-spent refresh token. The backend treats that as a
        // replay, so the session ends.
        auth.checkSession()
        assertTrue(auth.authState.value is AuthState.Unauthenticated)
        // Signing out on that refusal clears the access token too.
        assertEquals(null, app.authTokenStorage.getAccessToken())
    }

    @Test
    fun forgottenPasswordIsResetByMailedCode() = runBlocking<Unit> {
        registerAnna()
        auth.logout()
        assertTrue(auth.requestPasswordReset("anna@example.org").data())
        // A made-up code is refused with INVALID_CODE. This must not block the real code that
        // follows.
        assertEquals("INVALID_CODE", (auth.confirmPasswordReset("anna@example.org", "123", "newpass99") as AuthApiResult.Error).code)
        assertTrue(auth.confirmPasswordReset("anna@example.org", backend.lastCode("anna@example.org"), "newpass99").data())
        // After the reset, the old password must no longer work.
        assertTrue(auth.login("anna", "password1") is AuthApiResult.Error)
        auth.login("anna", "newpass99").data()
    }

    @Test
    fun sessionsAreListedAndOneRevoked() = runBlocking<Unit> {
        registerAnna()
        // A second device signs in too.
        val other = app.authApiClient.login("anna", "password1").data()
        val sessions = auth.getActiveSessions().data()
        assertEquals(2, sessions.size)
        // Exactly one session must be flagged as not current, and that one is the other device's.
        val otherSession = sessions.single { !it.isCurrent }
        assertTrue(auth.revokeSession(otherSession.id).data())
        assertEquals(1, auth.getActiveSessions().data().size)
        // A revoked session's refresh token is refused with SESSION_REVOKED.
        assertEquals("SESSION_REVOKED", (app.authApiClient.refreshTokenDetailed(other.refreshToken) as AuthApiResult.Error).code)
    }
}
