/*
 * Drives the auth screens against the test backend, with the navigation that routes would do
 * replaced by a screen state switched in callbacks. showScreens renders whichever screen the state
 * names. The email passes from register or forgot to the code-entry screens through a shared
 * field, and success callbacks move to the next state, which the tests await. Tests read mailed
 * codes from the backend and check the outcome through authRepository's state.
 */
package com.quaderia.pokupki.ui.auth

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.repository.AuthState
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.freshTotp
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.tap
import com.quaderia.pokupki.ui.type
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    private val auth get() = app.authRepository

    /** Which screen shows, as the routes would; each screen gets a view model of its own. */
    private var screen by mutableStateOf("")
    /**
     * Set by the register and forgot screens' callbacks, then passed to the verify or reset
     * screen.
     */
    private var email = ""

    private fun showScreens(start: String) {
        screen = start
        compose.setContent {
            PokupkiTheme {
                // Keying the view model by the screen name gives each screen its own instance, so
                // state left by one screen does not carry into the next.
                val vm: AuthViewModel = viewModel(key = screen, factory = AuthViewModel.provideFactory())
                when (screen) {
                    "register" -> RegisterScreen(vm, {}, {}, onNavigateToVerifyEmail = { email = it; screen = "verify" })
                    "verify" -> VerifyEmailScreen(email, vm, {}, onVerifySuccess = { screen = "verified" })
                    "forgot" -> ForgotPasswordScreen(vm, {}, onEmailSent = { email = it; screen = "reset" })
                    "reset" -> ResetPasswordScreen(email, vm, {}, onDone = { screen = "login" })
                    "login" -> LoginScreen(vm, {}, {}, {}, onLoginSuccess = { screen = "signedIn" })
                }
            }
        }
    }

    /**
     * A registered but signed-out user, so a later registration or login starts from no session.
     */
    private fun signedUpAnna(): Unit = runBlocking {
        auth.register("anna@example.org", "anna", "Anna", "password1")
        auth.logout()
    }

    private fun logIn(login: String, password: String) {
        compose.type("Email или имя пользователя", login)
        compose.type("Пароль", password)
        compose.tap("Войти")
    }

    @Test
    fun registerFlagsTakenUsernameVerifiesByMailedCodeThenLogsIn() {
        // The existing user makes the username check on the register screen report it as taken.
        signedUpAnna()
        showScreens("register")
        compose.type("Email", "boris@example.org")
        compose.type("Имя пользователя", "anna")
        compose.awaitText("Этот никнейм уже занят")
        compose.type("Имя пользователя", "boris")
        compose.awaitText("Имя свободно")
        compose.type("Пароль (от 8 символов)", "password2")
        compose.tap("Зарегистрироваться")

        compose.awaitText("Введите 6-значный код из письма, отправленного на boris@example.org")
        // The backend keeps the last code mailed to each address, so the test enters it as the
        // user would from the mail.
        compose.type("Код из письма", backend.lastCode("boris@example.org"))
        compose.await { screen == "verified" }
        // Verifying signs the new user in; logging out lets the login screen be tested from
        // scratch.
        runBlocking { auth.logout() }

        // Assigning the state recomposes straight to the login screen with a new view model.
        screen = "login"
        logIn("boris", "wrong-password")
        compose.awaitText("Неверный логин или пароль")
        logIn("boris", "password2")
        compose.await { screen == "signedIn" }
        // Login after verification must return a user whose emailVerified is true.
        assertTrue((auth.authState.value as AuthState.Authenticated).user.emailVerified)
    }

    @Test
    fun loginWithTotpSecondFactor() {
        val secret = runBlocking {
            auth.register("anna@example.org", "anna", "Anna", "password1")
            val secret = (auth.setup2Fa() as AuthApiResult.Success).data.secret
            // Confirming with a current code is what turns two-factor on for the account.
            auth.confirm2Fa(freshTotp(secret))
            auth.logout()
            secret
        }
        showScreens("login")
        logIn("anna@example.org", "password1")
        compose.awaitText("Введите код из приложения-аутентификатора или резервный код")
        // A new code is taken here, as the one used at setup may have lapsed.
        compose.type("Код подтверждения", freshTotp(secret))
        compose.tap("Подтвердить")
        compose.await { screen == "signedIn" }
    }

    @Test
    fun forgotAndResetPasswordThenLogInWithTheNewOne() {
        signedUpAnna()
        showScreens("forgot")
        compose.type("Email", "anna@example.org")
        compose.tap("Отправить код")

        compose.awaitText("Введите код из письма, отправленного на anna@example.org, и новый пароль")
        compose.type("Код из письма", backend.lastCode("anna@example.org"))
        // The new password replaces the old one; the final login succeeds only with it.
        compose.type("Новый пароль", "newpassword9")
        compose.tap("Сменить пароль")

        compose.await { screen == "login" }
        logIn("anna", "newpassword9")
        compose.await { screen == "signedIn" }
    }
}
