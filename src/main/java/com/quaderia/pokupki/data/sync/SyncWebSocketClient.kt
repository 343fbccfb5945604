/*
 * Keeps one OkHttp WebSocket open to the server's realtime endpoint for the signed-in user and
 * routes each incoming text frame, by substring match, to a sync callback and four event flows.
 * connect() opens the socket. Its listener re-sends the stored list subscriptions on open and
 * passes closes and failures to handleDisconnect(), which retries after five seconds while the
 * user is authenticated. disconnect() advances the shared connection counter, so a socket it
 * closed never triggers that retry. The list ids added by subscribeList() outlive reconnects but
 * are cleared by disconnect().
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.auth.AuthTokenStorage
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SyncWebSocketClient(
    private val tokenStorage: AuthTokenStorage,
    private val onSyncHintReceived: () -> Unit,
    private val baseUrl: String = AuthApiClient.DEFAULT_BASE_URL,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // Keep open forever
        .pingInterval(20, TimeUnit.SECONDS) // Ping to keep connection alive
        .build()
) {
    private var webSocket: WebSocket? = null
    private val isConnecting = AtomicBoolean(false)
    private val isConnected = AtomicBoolean(false)
    /**
     * Each call is locked on its own, but iterating the set is not, so onOpen holds the set's lock
     * while it loops.
     */
    private val subscribedLists = Collections.synchronizedSet(HashSet<String>())
    /**
     * The reconnect delays and the flow emits run here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    
    private var reconnectJob: Job? = null
    /** Counts connections; disconnect() moves it on, so a socket it closed schedules no reconnect. */
    @Volatile private var connection = 0

    /**
     * With 20 extra buffer slots, emit does not suspend until the buffer fills. With no collector
     * and no replay, an emitted value is dropped.
     */
    private val _friendEvents = MutableSharedFlow<String>(extraBufferCapacity = 20)
    val friendEvents: SharedFlow<String> = _friendEvents.asSharedFlow()

    private val _listShareEvents = MutableSharedFlow<String>(extraBufferCapacity = 20)
    val listShareEvents: SharedFlow<String> = _listShareEvents.asSharedFlow()

    private val _familyEvents = MutableSharedFlow<String>(extraBufferCapacity = 20)
    val familyEvents: SharedFlow<String> = _familyEvents.asSharedFlow()

    private val _notificationEvents = MutableSharedFlow<String>(extraBufferCapacity = 20)
    val notificationEvents: SharedFlow<String> = _notificationEvents.asSharedFlow()

    fun connect() {
        val accessToken = tokenStorage.getAccessToken() ?: return
        // Both flags are checked, so a second call while the handshake is pending does not open a
        // second socket.
        if (accessToken.isBlank() || isConnected.get() || isConnecting.get()) {
            return // No token, or already connected or connecting
        }

        isConnecting.set(true)

        val wsUrl = baseUrl
            .replace("http://", "ws://")
            .replace("https://", "wss://")
            .plus("/v1/realtime")

        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $accessToken")
            .build()

        // Each listener keeps its own number; a mismatch with connection later means disconnect()
        // or a newer connect() has replaced this socket.
        val current = ++connection
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isConnecting.set(false)
                isConnected.set(true)
                // Resubscribe to all active lists
                synchronized(subscribedLists) {
                    subscribedLists.forEach { listId ->
                        webSocket.send("{\"action\":\"subscribe\",\"listId\":\"$listId\"}")
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // If we receive any sync change, notify the listener
                if (text.contains("sync:event") || text.contains("\"event\":")) {
                    onSyncHintReceived()
                }
                if (text.contains("friend:")) {
                    // onMessage cannot suspend, so each emit is launched on the scope; frames can
                    // reach a flow out of arrival order.
                    scope.launch { _friendEvents.emit(text) }
                }
                if (text.contains("list:share") || text.contains("list:participant")) {
                    scope.launch { _listShareEvents.emit(text) }
                }
                if (text.contains("family:")) {
                    scope.launch { _familyEvents.emit(text) }
                }
                if (text.contains("notification:")) {
                    scope.launch { _notificationEvents.emit(text) }
                }
            }

            // Replying with close code 1000 completes the close handshake before a reconnect is
            // scheduled, unless disconnect() closed this socket.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                if (current == connection) handleDisconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (current == connection) handleDisconnect()
            }
        })
    }

    /**
     * The id is stored first, so if the socket is not open yet, onOpen sends it later.
     */
    fun subscribeList(listId: String) {
        subscribedLists.add(listId)
        if (isConnected.get()) {
            webSocket?.send("{\"action\":\"subscribe\",\"listId\":\"$listId\"}")
        }
    }

    fun unsubscribeList(listId: String) {
        subscribedLists.remove(listId)
        if (isConnected.get()) {
            webSocket?.send("{\"action\":\"unsubscribe\",\"listId\":\"$listId\"}")
        }
    }

    /**
     * Incrementing first makes the old socket's later onClosing or onFailure skip
     * handleDisconnect.
     */
    fun disconnect() {
        connection++
        reconnectJob?.cancel()
        reconnectJob = null
        isConnected.set(false)
        isConnecting.set(false)
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
        subscribedLists.clear()
    }

    /**
     * Clearing both flags lets the guard in connect() pass on the retry.
     */
    private fun handleDisconnect() {
        isConnected.set(false)
        isConnecting.set(false)
        webSocket = null
        
        if (tokenStorage.isAuthenticated()) {
            // Cancelling any earlier job leaves at most one pending reconnect.
            reconnectJob?.cancel()
            reconnectJob = scope.launch {
                delay(5000) // Wait 5 seconds before reconnect
                // If the token is missing or blank by then, connect() returns and no further retry
                // is scheduled.
                connect()
            }
        }
    }
}
