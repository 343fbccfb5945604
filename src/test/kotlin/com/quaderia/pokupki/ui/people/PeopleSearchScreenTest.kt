/*
 * Checks the people search screen end to end against the backend rule, with accounts made through
 * People. Each test registers users and composes the screen with showSearch. It then types a query
 * into the screen's only text field and waits for visible text. Actions by the other user go
 * through that user's own People.device session while the screen stays open, so the rows must
 * update from what the server sends. The assertions show that the app holds the session of the
 * user registered last: the request's sender is anna, and anna's screen sees boris's request.
 */
package com.quaderia.pokupki.ui.people

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.theme.PokupkiTheme
import com.quaderia.pokupki.ui.People
import com.quaderia.pokupki.ui.awaitText
import com.quaderia.pokupki.ui.data
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PeopleSearchScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<PokupkiApp>()
    /**
     * People wraps the app to register accounts, wait for their realtime link and open separate
     * device sessions for them.
     */
    private val people = People(app)

    /** People search as its destination builds it. */
    private fun showSearch() = compose.setContent {
        // onBack is a no-op because no test leaves the screen.
        PokupkiTheme { PeopleSearchScreen(viewModel = viewModel(factory = PeopleSearchViewModel.provideFactory()), onBack = {}) }
    }

    /**
     * hasSetTextAction matches the single editable field, and performTextReplacement replaces its
     * whole content, so a second call overwrites the first query instead of appending to it.
     */
    private fun search(query: String) = compose.onNode(hasSetTextAction()).performTextReplacement(query)

    @Test
    fun findsAUserAndSendsHimAFriendRequestWhichHeAccepts() = runBlocking<Unit> {
        val boris = people.register("boris")
        val anna = people.register("anna")
        // Waits until anna's realtime link is up, so that boris's acceptance, made later from his
        // own session, can reach the open row.
        people.awaitRealtime(backend, anna)
        showSearch()
        search("@bor")
        compose.awaitText("Boris")
        compose.onNodeWithText("Добавить").performClick()
        compose.awaitText("Заявка отправлена")
        // single() fails if the click created no request or more than one.
        val request = backend.server.social.friendRequests.values.single()
        assertEquals(listOf(anna, boris, "PENDING"), listOf(request.sender, request.receiver, request.status))
        // His answer reaches the row as it comes.
        people.device("boris").let { (api, token) -> api.acceptFriendRequest(token, request.id).data() }
        compose.awaitText("В друзьях")
    }

    @Test
    fun aRequestFromSomeoneFoundIsAcceptedThere() = runBlocking<Unit> {
        val boris = people.register("boris")
        val anna = people.register("anna")
        // The request exists before the screen is composed, so the found row must already show it
        // as incoming.
        people.device("boris").let { (api, token) -> api.sendFriendRequest(token, anna).data() }
        showSearch()
        search("boris")
        compose.awaitText("Принять")
        compose.onNodeWithText("Принять").performClick()
        compose.awaitText("В друзьях")
        // A non-null friendship proves the accept reached the server, not only the row's label.
        assertNotNull(backend.server.social.friendship(anna, boris))
    }

    @Test
    fun aQueryOfOneLetterSearchesNothing() = runBlocking<Unit> {
        people.register("boris")
        people.register("anna")
        showSearch()
        // The stand-in would find Boris by "b"; the search for "bo" still waiting is dropped too.
        search("bo")
        // The padded query leaves one letter only once the spaces and the leading @ are stripped,
        // and the hint check below relies on that.
        search(" @b ")
        // idleFor advances the paused main looper's clock by two seconds, so timers posted for
        // either query come due. The sleep lets work off the main thread finish, and idle() then
        // runs whatever that work posted back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Введите имя или никнейм, не меньше двух символов").assertExists()
        compose.onNodeWithText("Boris").assertDoesNotExist()
    }
}
