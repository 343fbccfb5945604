/*
 * Stand-in for the device's screen: opens MainActivity under Robolectric with real (NATIVE)
 * graphics on a phone-sized display, goes through the bottom bar's tabs as a user would and draws
 * every window to <screenshot.dir>/<tab>.png. Started by StartApp, not by the test run.
 */
package stub.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.quaderia.pokupki.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showTabs() {
        val dir = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }
        settle()
        // The stand-in offers an update on start; put it off, as a user would, to see the tabs.
        if (rule.onAllNodesWithText("Позже").fetchSemanticsNodes().isNotEmpty()) rule.onAllNodesWithText("Позже")[0].performClick()
        for ((label, name) in listOf("Покупки" to "purchases", "Карты" to "cards", "Частые" to "frequent", "Настройки" to "settings")) {
            rule.onAllNodesWithText(label)[0].performClick()
            settle()
            val file = File(dir, "$name.png")
            FileOutputStream(file).use { capture(rule.activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved $file")
        }
    }

    /** Lets the tab's data arrive from Room and the stand-in, which answer on other threads. */
    private fun settle() = repeat(20) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.waitForIdle()
    }

    /** Draws every root view (the activity, its dialogs and sheets) in z-order. */
    @Suppress("UNCHECKED_CAST")
    private fun capture(activity: Activity): Bitmap {
        val roots = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<View>
        val metrics = activity.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in roots.toList()) if (view.visibility == View.VISIBLE && view.width > 0) {
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
