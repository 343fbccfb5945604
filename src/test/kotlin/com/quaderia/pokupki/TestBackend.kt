/*
 * Starts a fresh stub backend before each test and closes it after. It listens on the port of the
 * app's default auth base URL, so the app's own clients reach it without any change.
 */
package com.quaderia.pokupki

import com.quaderia.pokupki.data.sync.AuthApiClient
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.rules.ExternalResource
import stub.backend.StubBackend

/**
 * The stand-in backend for one test, on the port the build gave the app under test
 * (pokupki.baseUrl), fresh for every test.
 */
class TestBackend : ExternalResource() {
    lateinit var server: StubBackend
        private set

    override fun before() {
        server = StubBackend().start(AuthApiClient.DEFAULT_BASE_URL.toHttpUrl().port)
    }

    /**
     * Closing the server after every test means the next test starts with empty accounts and an
     * empty mail log.
     */
    override fun after() = server.close()

    /** The code in the last mail the stand-in sent to [email]. */
    fun lastCode(email: String): String =
        server.mailLog.last { it.startsWith("mail to $email:") }.substringAfterLast(' ')
}
