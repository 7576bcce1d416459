/*
 * Keeps one OkHttp WebSocket to url open and publishes each incoming frame as a string on
 * messagesFlow and the link state on connectedFlow. connect() starts a monitor coroutine that
 * calls connectOnce until the listener's onOpen marks the link up, waiting longer after each
 * failed attempt. While connected, it sends a ping every 5 s and calls close(false) when the send
 * fails or no pong has arrived for over 15 s, so the next pass reconnects. close(true) cancels the
 * loop until connect() runs again.
 */
package com.quanevel.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class WebSocketClient(
    private val url: String,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client: OkHttpClient = HttpClientProvider.client
    @Volatile
    private var socket: WebSocket? = null

    /**
     * With replay 0, a collector sees only frames emitted after it subscribes; past 64 buffered
     * frames the oldest are dropped, so emit never suspends.
     */
    private val _messagesFlow = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val messagesFlow: SharedFlow<String> = _messagesFlow.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connectedFlow: StateFlow<Boolean> = _connected.asStateFlow()
    fun isConnected(): Boolean = _connected.value

    private var monitorJob: Job? = null
    @Volatile private var manualClose = false
    @Volatile private var connecting = false

    /**
     * Written from the listener and read by the monitor loop for the 15 s pong check.
     */
    private var lastPongTime = System.currentTimeMillis()


    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            _connected.value = true
            connecting = false
            lastPongTime = System.currentTimeMillis()
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = JSONObject(text)
            // Any text frame whose status is "pong" refreshes lastPongTime, and every text frame,
            // pong or not, is still forwarded to messagesFlow.
            val status = json.optString("status", "")
            if (status == "pong") {
                lastPongTime = System.currentTimeMillis()
            }

            scope.launch { _messagesFlow.emit(text) }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            scope.launch { _messagesFlow.emit(bytes.utf8()) }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            _connected.value = false
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            _connected.value = false
        }
    }

    @Synchronized
    fun connect() {
        manualClose = false
        // A second connect() while the loop runs only clears manualClose and starts no new loop.
        if (monitorJob?.isActive != true) startMonitor()
    }

    @Synchronized
    fun close(manual: Boolean) {
        // With manual true, both the monitor loop and connectOnce stop until connect() clears the
        // flag. With manual false (the monitor's own close) the loop goes on and connects again.
        manualClose = manual
        if (manual) {
            monitorJob?.cancel()
            monitorJob = null
        }
        socket?.close(1000, "Closed by client")
        socket = null
        _connected.value = false
    }

    fun send(message: String): Boolean {
        if (!isConnected()) return false
        println(">>> $message")
        // Returns false when not connected, when socket is null, or when OkHttp refuses the frame.
        return socket?.send(message) == true
    }

    private fun startMonitor() {
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch {
            // Reconnect delay grows by 2 s per failed attempt, capped at 30 s
            var backoff = 1

            while (isActive && !manualClose) {
                if (!isConnected()) {
                    connectOnce()
                    if (!isConnected()) {
                        // Attempt one waits 2 s, attempt two 4 s, and from attempt fifteen (2000 ×
                        // 15) on the wait stays at 30 s.
                        delay((2000L * backoff).coerceAtMost(30_000L))
                        backoff++
                    } else {
                        backoff = 1
                    }
                    // Re-checks the loop condition, so after a successful connect the ping branch
                    // runs without waiting first.
                    continue
                }

                delay(5000)

                val sent = socket?.send("""{"action":"ping"}""") ?: false
                if (!sent) {
                    close(false)
                    continue
                }

                val now = System.currentTimeMillis()
                // Each close(false) clears socket and the connected flag, so the next pass goes
                // back to connectOnce.
                if (now - lastPongTime > 15000) {
                    close(false)
                    continue
                }
            }
        }
    }

    private suspend fun connectOnce() {
        if (manualClose || isConnected()) return
        val request = Request.Builder().url(url).build()
        try {
            connecting = true
            socket = client.newWebSocket(request, listener)
            // Waits up to 10 s for onOpen to flip the flag; on timeout the result is null and the
            // monitor sees isConnected() false and backs off.
            withTimeoutOrNull(10_000) {
                _connected.filter { it }.first()
            }
        } finally {
            // Runs even when the wait times out or the monitor job is cancelled.
            connecting = false
        }
    }
}
