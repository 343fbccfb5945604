/*
 * Tests the security screen against the backend rule, starting from an account registered before
 * each test. It checks results both on screen and in the server's account records. Those records
 * also provide values a user would copy from the screen, such as the pending TOTP secret and the
 * backup codes. Each test waits for the session list before tapping any button, because the
 * buttons unlock only after it loads.
 */
package com.quaderia.pokupki.ui.security

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.awaitEnabled
import com.quaderia.pokupki.ui.awaitGone
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.freshTotp
import com.quaderia.pokupki.ui.tap
import com.quaderia.pokupki.ui.type
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.totp

@RunWith(RobolectricTestRunner::class)
class SecurityScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    /**
     * single() fails unless exactly one account exists on the server.
     */
    private val anna get() = backend.server.accounts.byId.values.single()

    @Before
    fun signUpAnna() = runBlocking<Unit> { app.authRepository.register("anna@example.org", "anna", "Anna", "password1") }

    private fun showSecurity() = compose.setContent {
        PokupkiTheme { SecurityScreen(viewModel(factory = SecurityViewModel.provideFactory(app.authRepository)), onBack = {}) }
    }

    /**
     * Unlike the helpers in other tests, this one clicks the dialog node instead of returning it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun setsUpTotpWithCodeFromShownSecretThenDisablesIt() {
        showSecurity()
        // The sessions come with the 2FA status; the buttons unlock once both are in.
        compose.awaitText("Это устройство")
        compose.tap("Включить 2FA")
        compose.onNodeWithText("Приложение-аутентификатор").performClick()
        // The server records a pending secret once setup starts. The test reads it there and then
        // checks that the screen shows the same text.
        compose.await { anna.pendingTotpSecret != null }
        val secret = anna.pendingTotpSecret!!
        compose.awaitText(secret)
        // Sends a wrong code: "000000", or "999999" if "000000" happens to be the current valid
        // code.
        compose.type("Код из приложения", "000000".takeIf { it != totp(secret) } ?: "999999")
        inDialog("Подтвердить")
        compose.awaitText("Неверный проверочный код")
        compose.type("Код из приложения", freshTotp(secret))
        inDialog("Подтвердить")
        compose.awaitText("Резервные коды")
        // The screen has to show the server's first backup code somewhere in its text.
        compose.onNodeWithText(anna.backupCodes.first(), substring = true).assertExists()
        inDialog("Готово")
        compose.awaitText("2FA включена (Аутентификатор)")

        // The status is reloaded after setup; the button unlocks when that is done.
        compose.awaitEnabled("Отключить")
        compose.tap("Отключить")
        compose.type("Текущий пароль", "password1")
        // Disabling needs both the current password and a code.
        compose.type("Код из приложения или резервный код", freshTotp(secret))
        inDialog("Отключить")
        compose.awaitText("2FA выключена")
        // A null method on the server proves that 2FA really was turned off.
        assertEquals(null, anna.twoFactorMethod)
    }

    @Test
    fun changesPasswordOnceTheNewOnesMatch() {
        showSecurity()
        compose.awaitText("Это устройство")
        compose.tap("Сменить пароль")
        compose.type("Текущий пароль", "password1")
        compose.type("Новый пароль", "password2")
        compose.type("Повторите новый пароль", "password3")
        inDialog("Сменить")
        // The mismatch is caught and the dialog stays open, so only the repeat field is typed
        // again.
        compose.awaitText("Новые пароли не совпадают")
        compose.type("Повторите новый пароль", "password2")
        inDialog("Сменить")
        compose.awaitText("Пароль успешно изменен. Остальные сеансы завершены.")
        runBlocking {
            app.authRepository.logout()
            // Logging out and back in with the new password shows that the server accepted the
            // change.
            assertTrue(app.authRepository.login("anna", "password2") is AuthApiResult.Success)
        }
    }

    @Test
    fun listsSessionsAndRevokesTheOtherDevice() {
        // Anna signs in on a second device too.
        runBlocking { app.authApiClient.login("anna", "password1") }
        showSecurity()
        compose.awaitText("Это устройство")
        compose.tap("Завершить")
        compose.awaitGone("Завершить")
        // Only one session is still unrevoked once the other device's row has gone.
        assertEquals(1, backend.server.accounts.sessions.values.count { !it.revoked })
    }
}
