/*
 * Stand-in for the Android device, which can't be had here: starts the app under Robolectric, its
 * host, next to the stand-in backend, and saves what each tab shows as a PNG (see AppHost).
 *
 * Run: see README ("Start").
 */
package stub.host

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore
import stub.backend.StubBackend

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val backend = StubBackend().start(args.firstOrNull()?.toInt() ?: 0)
        // The app reads these when it starts in Robolectric's sandbox; only strings cross into it.
        System.setProperty("pokupki.baseUrl", backend.baseUrl)
        System.setProperty("pokupki.updateHost", backend.baseUrl)
        println("Backend stand-in at ${backend.baseUrl}")
        val result = JUnitCore.runClasses(AppHost::class.java)
        result.failures.forEach { println(it.trace) }
        backend.close()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
