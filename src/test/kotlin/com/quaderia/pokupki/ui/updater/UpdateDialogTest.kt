/*
 * Tests the update dialog against the TestBackend rule. The app's update manager checks for an
 * update as if asked by hand, and the dialog is composed with the offered manifest. The test taps
 * the update button, then polls either for the permission prompt that follows a verified download
 * or for the checksum error.
 */
package com.quaderia.pokupki.ui.updater

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.updater.UpdateCheckResult
import com.quaderia.pokupki.data.updater.UpdateManifest
import com.quaderia.pokupki.theme.PokupkiTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()

    /**
     * The cast fails the test at once if the check finds no newer version.
     */
    private fun offeredUpdate(): UpdateManifest = runBlocking {
        (app.updateManager.checkForUpdate(forceManual = true) as UpdateCheckResult.UpdateAvailable).manifest
    }

    private fun showAndDownload(manifest: UpdateManifest) {
        compose.setContent { PokupkiTheme { UpdateDialog(manifest, app.updateManager, onDismiss = {}) } }
        compose.onNodeWithText("Версия ${manifest.versionName}").assertExists()
        compose.onNodeWithText("Обновить").performClick()
    }

    @Test
    fun aNewerVersionIsOfferedAndItsPackageDownloadsBeforeTheInstallAsksLeave() {
        val manifest = offeredUpdate()
        // The check also keeps the offered manifest in availableUpdate.
        assertEquals(manifest, app.updateManager.availableUpdate.value)
        showAndDownload(manifest)
        // The checksum matched: the install is next, and it needs the user's leave first.
        compose.waitUntil(10_000) { shown("Нужно разрешение") }
    }

    @Test
    fun aPackageWhoseChecksumDiffersIsRefused() {
        // Only the expected checksum is changed from the offered manifest.
        showAndDownload(offeredUpdate().copy(sha256 = "0".repeat(64)))
        compose.waitUntil(10_000) { shown("Контрольная сумма APK не совпала. Файл повреждён.") }
        compose.onNodeWithText("Установить").assertDoesNotExist()
    }

    /**
     * Counts matches instead of asserting, so waitUntil can poll it without an exception.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
