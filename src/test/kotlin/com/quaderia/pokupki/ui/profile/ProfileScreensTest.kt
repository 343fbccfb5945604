/*
 * Tests profile editing, avatar upload, email verification and logout on a freshly registered
 * account. signUpAnna registers through the app's AuthRepository before every test, so authState
 * is Authenticated and the user getter can cast it. Screens are then composed with AuthViewModel
 * from its factory. Results are checked on the current user or in the backend's media store. A
 * custom ActivityResultRegistry stands in for the system gallery, so a launch finishes at once
 * with a generated image.
 */
package com.quaderia.pokupki.ui.profile

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.repository.AuthState
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.await
import com.quaderia.pokupki.ui.awaitEnabled
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.tap
import com.quaderia.pokupki.ui.type
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    /**
     * The cast throws once the state is no longer Authenticated, for example after logout. Read it
     * only while signed in.
     */
    private val user get() = (auth.authState.value as AuthState.Authenticated).user

    @Before
    fun signUpAnna() = runBlocking<Unit> { auth.register("anna@example.org", "anna", "Anna", "password1") }

    /** The photo picker, answering with a small PNG as the system picker's result would. */
    private val picker = object : ActivityResultRegistryOwner {
        // onLaunch ignores the contract and its input. It writes a 40×40 ARGB bitmap as a PNG into
        // the cache directory, overwriting the same file each time. dispatchResult then hands the
        // file's Uri to the launcher registered under requestCode, with no activity involved.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                val png = File(app.cacheDir, "picked.png")
                png.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                dispatchResult(requestCode, Uri.fromFile(png))
            }
        }
    }

    private fun showProfile(onVerifyEmail: (String) -> Unit = {}, onLogout: () -> Unit = {}) = compose.setContent {
        // Providing the owner through LocalActivityResultRegistryOwner makes launchers created
        // inside ProfileScreen register with this registry instead of the activity's.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
            PokupkiTheme {
                ProfileScreen(
                    viewModel = viewModel(factory = AuthViewModel.provideFactory()),
                    onBack = {}, onEditProfile = {}, onVerifyEmail = onVerifyEmail, onLogout = onLogout
                )
            }
        }
    }

    @Test
    fun editsDisplayNameAndUsername() {
        // Only onProfileSaved sets this flag, and await polls it until the save completes.
        var saved = false
        compose.setContent {
            PokupkiTheme { ProfileEditScreen(viewModel(factory = AuthViewModel.provideFactory()), onProfileSaved = { saved = true }) }
        }
        compose.type("Отображаемое имя", "Anna K")
        compose.type("Имя пользователя", "anna_k")
        // Save is tapped only after the availability check reports the new username as free.
        compose.awaitText("Имя свободно")
        compose.tap("Сохранить")
        compose.await { saved }
        assertEquals("Anna K", user.displayName)
        assertEquals("anna_k", user.username)
    }

    @Test
    fun picksCropsAndUploadsAvatar() {
        showProfile()
        // With no photo yet the avatar is Anna's initial.
        compose.onNodeWithText("A").performClick()
        compose.onNodeWithText("Выбрать из галереи").performClick()
        // Done unlocks once the photo is decoded.
        compose.awaitEnabled("Готово")
        // With no room for the cropped file, the dialog stays for another try.
        app.cacheDir.run { deleteRecursively(); createNewFile() }
        compose.onNodeWithText("Готово").performClick()
        compose.awaitEnabled("Готово")
        // Removing that file and recreating the directory lets the next Done succeed. The picked
        // PNG is gone too, but it was already decoded.
        app.cacheDir.run { delete(); mkdirs() }
        compose.onNodeWithText("Готово").performClick()
        compose.awaitText("Аватар обновлен")
        compose.onNodeWithText("Изменить фото").assertDoesNotExist()
        // The media key is the last path segment of the avatar URL, and getValue throws if nothing
        // was stored under it. The pair's first value is the content type: JPEG, even though the
        // picked file was a PNG.
        val mediaId = user.avatarUrl!!.substringAfterLast('/')
        assertEquals("image/jpeg", backend.server.accounts.media.getValue(mediaId).first)
    }

    @Test
    fun unverifiedEmailLeadsToVerificationAndLogoutSignsOut() {
        var verifyEmail: String? = null
        var loggedOut = false
        showProfile(onVerifyEmail = { verifyEmail = it }, onLogout = { loggedOut = true })
        compose.onNodeWithText("Email не подтвержден (нажмите)").performClick()
        // The verification callback receives the email the account registered with.
        assertEquals("anna@example.org", verifyEmail)

        compose.tap("Выйти из аккаунта")
        // The first tap opens a confirmation, and this click confirms it.
        compose.onNodeWithText("Выйти").performClick()
        compose.await { loggedOut }
        // The repository state has to turn Unauthenticated as well; the onLogout callback alone
        // does not prove the sign-out.
        assertTrue(auth.authState.value is AuthState.Unauthenticated)
    }
}
