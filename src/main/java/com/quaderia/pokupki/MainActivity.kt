/*
 * Hosts the app's Compose UI and themes it from the stored settings, which are read synchronously
 * before the first frame and then followed live. Notification intents from a cold start or from
 * onNewIntent become a navigation target held in a state flow. The shell reads that target and
 * clears it through its consumed callback. Every resume starts a background update check whose
 * failures are only logged.
 */
package com.quaderia.pokupki

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.quaderia.pokupki.data.preferences.AppSettings
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.navigation.NavigationTarget
import com.quaderia.pokupki.ui.navigation.NotificationDestinationResolver
import com.quaderia.pokupki.ui.navigation.PokupkiAppShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {

    /**
     * Holds at most one pending target, where null means nothing to open; a newer intent
     * overwrites a target that has not been consumed yet.
     */
    private val navigationTargetFlow = MutableStateFlow<NavigationTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * Устанавливаем системный splash СРАЗУ, до инициализации зависимостей.
         */
        installSplashScreen()
        val app = application as PokupkiApp
        val settingsRepository = app.settingsRepository
        // Blocks the main thread until the first settings value arrives, so the first composition
        // uses the stored theme; any exception falls back to a default AppSettings.
        val initialSettings = runBlocking {
            try {
                settingsRepository.settings.first()
            } catch (_: Exception) {
                AppSettings()
            }
        }

        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Запрашиваем разрешение на уведомления (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }

        // Runs before setContent, so a launch from a notification is already pending at first
        // composition; a recreated activity has handled its intent already.
        if (savedInstanceState == null) handleNotificationIntent(intent)

        setContent {
            // The blocking read above seeds this state, and later settings emissions recompose the
            // theme and shell.
            val settings by settingsRepository.settings.collectAsState(initial = initialSettings)
            val navigationTarget by navigationTargetFlow.collectAsState()

            PokupkiTheme(
                appTheme = settings.theme,
                palette = settings.palette,
                wallpaperMode = settings.wallpaperMode,
                wallpaperSeedColor = settings.wallpaperSeedColor
            ) {
                // onTargetConsumed resets the flow to null, so the shell stops receiving a target
                // it has already handled.
                PokupkiAppShell(
                    settings = settings,
                    target = navigationTarget,
                    onTargetConsumed = { navigationTargetFlow.value = null }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Авто-проверка обновлений при каждом возвращении на экран
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val app = application as? PokupkiApp ?: return@launch
                val updateManager = app.updateManager ?: return@launch
                updateManager.checkForUpdate(forceManual = false)
            } catch (e: Exception) {
                Log.d("MainActivity", "Auto update check onResume: ${e.message}")
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent as the activity's intent, then routes it the same way as a
        // first launch.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        // When the resolver returns null, any pending target is left untouched.
        NotificationDestinationResolver.fromIntent(intent)?.let {
            navigationTargetFlow.value = it
        }
    }

}
