/*
 * Hosts the purchases page for UI tests. It wires the main route and the add/edit route into a
 * NavHost, with every view model from its own factory, and provides a fake gallery through
 * LocalActivityResultRegistryOwner. Instead of showing snackbars, it appends each request to the
 * caller's list, so a test can read the messages and call an action itself. Tests call
 * showPurchases once per test and then drive the screens.
 */
package com.quaderia.pokupki.ui.purchases

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.navigation.AddEditRoute
import com.quaderia.pokupki.ui.navigation.Screen
import java.io.File

/** A snackbar a screen asked for: its message, action label and action. */
data class Snack(val message: String, val label: String?, val action: (() -> Unit)?)

/** The gallery picker, answering with a small PNG file as the system picker's result would. */
private val picker = object : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            // The nanoTime suffix gives every launch its own file, so a later pick never
            // overwrites an earlier one.
            val png = File(ApplicationProvider.getApplicationContext<PokupkiApp>().cacheDir, "picked-${System.nanoTime()}.png")
            png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // dispatchResult delivers the Uri to the launcher registered under requestCode,
            // whatever contract it used.
            dispatchResult(requestCode, Uri.fromFile(png))
        }
    }
}

/**
 * The purchases page and the add/edit route as the pager (PagerScreenContent) and the nav host
 * (PokupkiNavHost) build them, each view model from its own factory.
 */
fun ComposeContentTestRule.showPurchases(snackbars: MutableList<Snack>) = setContent {
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
        PokupkiTheme {
            val nav = rememberNavController()
            // The trailing Unit fixes the lambda's return type, so it matches the three-argument
            // snackbar callback the screens expect.
            val snack = { message: String, label: String?, action: (() -> Unit)? -> snackbars += Snack(message, label, action); Unit }
            NavHost(nav, startDestination = Screen.Main.route) {
                composable(Screen.Main.route) {
                    // Arguments are positional. The first callback opens add/edit with 0L ahead of
                    // the given id. The second opens it with just the id. The third is a no-op.
                    PurchasesScreen(
                        { id: Long -> nav.navigate(Screen.AddEdit.createRoute(0L, id)) },
                        { id: Long -> nav.navigate(Screen.AddEdit.createRoute(id)) },
                        {},
                        viewModel(factory = PurchasesViewModel.provideFactory()),
                        snack
                    )
                }
                composable(
                    Screen.AddEdit.route,
                    listOf(
                        navArgument("itemId") { type = NavType.LongType; defaultValue = 0L },
                        navArgument("listId") { type = NavType.LongType; defaultValue = 0L }
                    )
                ) { with(AddEditRoute(nav, snack)) { Content(it) } }
            }
        }
    }
}
