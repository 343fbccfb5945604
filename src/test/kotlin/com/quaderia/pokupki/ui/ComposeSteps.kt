/*
 * Gives Compose UI tests under Robolectric a set of step helpers. await drives the main looper
 * until a condition holds, and most other helpers are built on it. They find nodes by visible
 * text, type into fields found by label and tap scrolled-into-view buttons. freshTotp supplies a
 * one-time code that will not expire mid-step.
 */
package com.quaderia.pokupki.ui

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stub.backend.totp

/**
 * Runs the main looper, moving its clock on, until [condition] holds: replies from the stand-in
 * and the view models' debounces arrive there, which waitUntil alone does not run.
 */
fun ComposeTestRule.await(condition: () -> Boolean) {
    // Wall-clock limit of 10 s; on expiry the whole semantics tree is printed in the failure
    // message to show what was on screen.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "still waiting after 10 s on\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
        // Real sleep lets work on background threads, such as HTTP replies, progress before the
        // looper runs.
        Thread.sleep(20)
        // Advances the paused main looper's clock by 50 ms each round, so delayed posts and
        // debounces fire without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        waitForIdle()
    }
}

/**
 * Runs [block] off the main thread while the main looper goes on: DataStore runs an edit in its
 * caller's context, so an edit a screen began there would wait forever behind a runBlocking on it.
 */
fun ComposeTestRule.offMain(block: suspend () -> Unit) {
    // The IO dispatcher keeps block off the main thread.
    val done = CoroutineScope(Dispatchers.IO).async { block() }
    // Polling through await keeps the main looper running while block is in flight.
    await { done.isCompleted }
    // By now the job is complete, so this returns at once and rethrows any exception block threw.
    runBlocking { done.await() }
}

/**
 * substring = true accepts nodes whose text merely contains text.
 */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [text] to leave the screen. */
fun ComposeTestRule.awaitGone(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Waits for the button [text] to unlock. */
fun ComposeTestRule.awaitEnabled(text: String) = await { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

/** The text field labelled [label]. */
fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

/**
 * Replaces the whole content rather than appending, so a field can be retyped.
 */
fun ComposeTestRule.type(label: String, text: String) = field(label).performTextReplacement(text)

/** Clicks the button [text] of a scrolling screen, scrolled into view first. */
fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** The current code of [secret], waited for when the current one is about to lapse, as a user would. */
fun freshTotp(secret: String): String {
    // Milliseconds left in the current 30-second window: at 27 000 ms into it, 3 000 remain.
    val left = 30_000 - System.currentTimeMillis() % 30_000
    // Under 5 s left, it sleeps into the next window, so the code it returns stays valid for the
    // step that types it.
    if (left < 5_000) Thread.sleep(left)
    return totp(secret)
}
