/*
 * Manages test users on the backend for the social screens, all with the same password. register
 * and switchTo log the app out first, so it is only ever signed in as one user. device signs a
 * user in on a separate AuthApiClient, whose token acts as their other device. awaitRealtime
 * proves the app's socket is open by pushing frames until one is received.
 */
package com.quaderia.pokupki.ui

import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.TestBackend
import com.quaderia.pokupki.data.sync.AuthApiClient
import com.quaderia.pokupki.data.sync.AuthApiResult
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Users on the stand-in for the social screens: the app is signed in as one of them at a time,
 * and another acts from a device of theirs, straight against the stand-in's API.
 */
class People(private val app: PokupkiApp) {
    /** Registers a user, leaving the app signed in as them alone; returns their id. */
    suspend fun register(name: String): String {
        // Logging out first, so a registration never stacks on another user's session.
        app.authRepository.logout()
        // data() throws unless the result is Success, so a refused registration fails the test
        // here.
        return app.authRepository.register("$name@example.org", name, name.replaceFirstChar { it.uppercase() }, PASSWORD).data().user.id
    }

    suspend fun switchTo(name: String) {
        app.authRepository.logout()
        app.authRepository.login(name, PASSWORD).data()
    }

    /** Anna and Boris become friends; the app is left signed in as Anna. Returns their ids. */
    suspend fun friends(): Pair<String, String> {
        val boris = register("boris")
        val anna = register("anna")
        // The request is sent as the user registered second, since the app is signed in as them.
        val request = app.friendRepository.sendFriendRequest(boris).data()
        // The first user accepts from their own device, so the app's session stays on the second
        // user.
        device("boris").let { (api, token) -> api.acceptFriendRequest(token, request.id).data() }
        return anna to boris
    }

    /** Another device of a user's: its client and access token. */
    suspend fun device(name: String): Pair<AuthApiClient, String> =
        AuthApiClient().let { it to it.login(name, PASSWORD).data().accessToken }

    /** Waits until the app's realtime socket is open: a frame pushed to [userId] gets through. */
    suspend fun awaitRealtime(backend: TestBackend, userId: String) = withTimeout(10_000) {
        // UNDISPATCHED starts collecting before the first push, so a frame cannot arrive unseen
        // between the push and the subscription.
        val event = async(start = CoroutineStart.UNDISPATCHED) { app.friendRepository.getFriendEvents().first() }
        // Pushes every 100 ms until a frame is received, as pushes made before the socket opened
        // are not seen; withTimeout caps the wait at 10 s.
        while (!event.isCompleted) { backend.server.push(userId, """{"event":"friend:ping"}"""); delay(100) }
    }

    private companion object {
        const val PASSWORD = "password1"
    }
}

/**
 * Unwraps a Success or fails with the actual result in the message.
 */
fun <T> AuthApiResult<T>.data(): T = (this as? AuthApiResult.Success)?.data ?: error("expected success, got $this")
