/*
 * Stand-in for the Pokupki backend, which can't be had here: a small working server on OkHttp's
 * MockWebServer that keeps its state in memory. It serves the REST API under /api/v1 and the
 * realtime WebSocket at /v1/realtime on one port. Replies use the backend's envelope
 * {"success", "data", "error": {"code", "message"}}. Mail it would send (codes for verifying an
 * e-mail, resetting a password, a second factor) is written to its log instead.
 *
 * Run: see README ("Stand-ins"); tests start it in-process with StubBackend().start().
 */
package stub.backend

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubBackend(
    accessTtlMillis: Long = 15 * 60_000L,
    refreshTtlMillis: Long = 30 * 24 * 3_600_000L
) : AutoCloseable {
    private val server = MockWebServer()
    private val routes = CopyOnWriteArrayList<Route>()
    private val sockets = ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>()

    /** Everything the server "sent" by mail, one line each, newest last. */
    val mailLog = CopyOnWriteArrayList<String>()

    /** Maps a bearer token to its user id; the accounts module fills it in. */
    var authenticate: (String) -> String? = { null }

    val accounts = Accounts(accessTtlMillis, refreshTtlMillis)
    val social = Social()

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    init {
        accountRoutes()
        socialRoutes()
        syncRoutes()
    }

    fun start(port: Int = 0): StubBackend = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    override fun close() {
        // Open sockets would keep the server waiting for them.
        sockets.values.flatten().forEach { it.close(1001, null) }
        server.shutdown()
    }

    /** Writes a mail to the log, and to standard output so a user running the server can read it. */
    fun sendMail(to: String, text: String) {
        val line = "mail to $to: $text"
        mailLog += line
        println("[stub] $line")
    }

    /** Sends a realtime frame to every connection of the user, except one that is named. */
    fun push(userId: String, frame: String, except: WebSocket? = null) {
        sockets[userId]?.forEach { if (it !== except) it.send(frame) }
    }

    /** Registers a handler; {name} segments of the pattern become parameters. */
    fun route(method: String, pattern: String, public: Boolean = false, handler: (Call) -> MockResponse) {
        routes += Route(method, pattern.trim('/').split('/'), public, handler)
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return fail(400, "INVALID_REQUEST", "Bad URL")
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val userId = token?.let(authenticate)
        if (url.encodedPath == "/v1/realtime") {
            if (userId == null) return fail(401, "UNAUTHORIZED", "Требуется авторизация")
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets.getOrPut(userId) { CopyOnWriteArrayList() } += webSocket
                }

                // Answering the client's close ends the connection, so the server can stop.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    sockets[userId]?.remove(webSocket)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    sockets[userId]?.remove(webSocket)
                }
            })
        }
        if (url.pathSegments.first() == "downloads") return download(url)
        val segments = url.pathSegments.let { if (it.take(2) == listOf("api", "v1")) it.drop(2) else return notFound() }
        for (route in routes) {
            if (route.method != request.method || route.segments.size != segments.size) continue
            val params = HashMap<String, String>()
            val matches = route.segments.indices.all { i ->
                val part = route.segments[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = segments[i]; true } else part == segments[i]
            }
            if (!matches) continue
            if (!route.public && userId == null) return fail(401, "UNAUTHORIZED", "Требуется авторизация")
            return try {
                synchronized(this) { route.handler(Call(request, params, userId, token)) }
            } catch (e: ApiFailure) {
                fail(e.status, e.code, e.message ?: e.code)
            }
        }
        return notFound()
    }

    private fun notFound() = fail(404, "NOT_FOUND", "Не найдено")

    companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = true }

        fun ok(data: JsonElement = JsonNull, status: Int = 200): MockResponse =
            respond(status, buildJsonObject { put("success", true); put("data", data); put("error", JsonNull) })

        fun fail(status: Int, code: String, message: String): MockResponse =
            respond(status, buildJsonObject {
                put("success", false)
                put("data", JsonNull)
                put("error", buildJsonObject { put("code", code); put("message", message) })
            })

        private fun respond(status: Int, body: JsonObject) = MockResponse()
            .setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body.toString())

        /** Starts the server on the port given (8080 by default) and serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StubBackend().start(args.firstOrNull()?.toInt() ?: 8080)
            println("[stub] backend listening on ${backend.baseUrl}")
            Thread.currentThread().join()
        }
    }
}

private class Route(
    val method: String,
    val segments: List<String>,
    val public: Boolean,
    val handler: (Call) -> MockResponse
)

/** One request as a handler sees it: its path parameters, caller and JSON body. */
class Call(val request: RecordedRequest, val params: Map<String, String>, val userId: String?, val token: String?) {
    val body: JsonObject by lazy {
        val text = request.body.clone().readUtf8()
        if (text.isBlank()) JsonObject(emptyMap()) else StubBackend.json.parseToJsonElement(text) as JsonObject
    }

    val user: String get() = userId ?: throw ApiFailure(401, "UNAUTHORIZED", "Требуется авторизация")

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    fun string(name: String): String? = (body[name] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content

    fun require(name: String): String = string(name)?.takeIf { it.isNotBlank() }
        ?: throw ApiFailure(400, "VALIDATION_ERROR", "Поле $name обязательно")
}

/** Thrown by a handler to answer with an error envelope. */
class ApiFailure(val status: Int, val code: String, message: String) : Exception(message)
