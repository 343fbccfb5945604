package com.quaderia.pokupki.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.repository.AuthState
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.tap
import com.quaderia.pokupki.ui.type
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    private val auth get() = app.authRepository
    private val user get() = (auth.authState.value as AuthState.Authenticated).user

    @Before
    fun signUpAnna() = runBlocking<Unit> { auth.register("anna@example.org", "anna", "Anna", "password1") }

    @Test
    fun editsDisplayNameAndUsername() {
        var saved = false
        compose.setContent {
            PokupkiTheme { ProfileEditScreen(viewModel(factory = AuthViewModel.provideFactory()), onProfileSaved = { saved = true }) }
        }
        compose.type("Отображаемое имя", "Anna K")
        compose.type("Имя пользователя", "anna_k")
        compose.awaitText("Имя свободно")
        compose.tap("Сохранить")
        compose.await { saved }
        assertEquals("Anna K", user.displayName)
        assertEquals("anna_k", user.username)
    }
}
