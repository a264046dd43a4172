/*
 * Keeps one chat WebSocket open for a tid and reconnects with exponential backoff until stopped or
 * disabled. start begins a connect. The listener's close and failure callbacks feed onGone, which
 * disables, reports CLOSED, or schedules another connect on a single daemon timer thread. States
 * and messages reach the caller through the constructor callbacks, and any exception they throw is
 * swallowed. Once stopped or disabled, the timer is shut down and stopped is never reset, so an
 * instance cannot be started again.
 */
package com.ralnoza.qiyu.net

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class ChatSocket(
    private val tid: Int,
    private val onMessage: (JSONObject) -> Unit,
    private val onState: (State) -> Unit = {},
    private val onReconnected: () -> Unit = {},
) {
    enum class State { CONNECTING, OPEN, CLOSED, DISABLED }

    @Volatile private var socket: WebSocket? = null
    @Volatile private var stopped = false
    @Volatile private var connecting = false

    // Reconnects scheduled since the last successful open. onOpen resets it, and it sets the
    // backoff delay.
    private var attempts = 0
    private var everOpened = false

    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "qiyu-ws-$tid").apply { isDaemon = true }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@ChatSocket) {
                // A connect still pending when stop ran is closed as soon as it opens.
                if (stopped) { runCatching { webSocket.close(1000, "leave") }; return }
                socket = webSocket
                connecting = false
                attempts = 0
            }
            emit(State.OPEN)
            // The first open only sets everOpened, and every later open also calls onReconnected.
            if (everOpened) runCatching { onReconnected() }
            everOpened = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val obj = try { JSONObject(text) } catch (_: Throwable) { return }
            // Frames that are not JSON objects, or that lack a non-null id, are dropped without
            // notice.
            if (!obj.has("id") || obj.isNull("id")) return
            runCatching { onMessage(obj) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close with a normal close so that onClosed follows.
            runCatching { webSocket.close(1000, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onGone(code)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            onGone(response?.code ?: 0)
    }

    fun start() {
        synchronized(this) {
            if (stopped) return
            if (socket != null || connecting) return
        }
        connect()
    }

    private fun connect() {
        synchronized(this) {
            if (stopped || connecting) return
            connecting = true
        }
        emit(State.CONNECTING)
        val ws = try {
            Http.openWebSocket("/ws/chat/$tid", listener)
        } catch (_: Throwable) {
            null
        }
        // A throw or a null from opening is handled like a failed attempt and goes to backoff.
        if (ws == null) {
            connecting = false
            scheduleReconnect()
        }
    }

    private fun emit(s: State) = runCatching { onState(s) }

    private fun onGone(code: Int) {
        synchronized(this) {
            socket = null
            connecting = false
        }
        // These two close codes end the socket for good: there is no retry, and the timer is shut
        // down.
        if (code == 4401 || code == 4403) {
            stopped = true
            emit(State.DISABLED)
            runCatching { timer.shutdownNow() }
            return
        }
        if (stopped) emit(State.CLOSED) else scheduleReconnect()
    }

    private fun scheduleReconnect() {
        val n = synchronized(this) { attempts }
        // With MAX_ATTEMPTS at 6, reconnects run for n from 0 to 5, and the next failure disables.
        if (n >= MAX_ATTEMPTS) {
            stopped = true
            emit(State.DISABLED)
            runCatching { timer.shutdownNow() }
            return
        }
        // The delay doubles per attempt: n=0 gives 1000 ms and n=4 gives 16000 ms, while n=5 would
        // give 32000 ms but is capped at 30000 ms.
        val delay = minOf(1_000L shl n, MAX_BACKOFF_MS)
        synchronized(this) { attempts = n + 1 }
        runCatching {
            // runCatching absorbs a rejected schedule after shutdown, and the task checks stopped
            // again, and that start has not opened a socket meanwhile, before connecting.
            timer.schedule({ if (!stopped && socket == null) connect() }, delay, TimeUnit.MILLISECONDS)
        }
    }

    fun stop() {
        synchronized(this) {
            stopped = true
            connecting = false
        }
        runCatching { timer.shutdownNow() }
        // stopped is already set, so the onClosed that follows emits CLOSED instead of
        // reconnecting.
        val ws = synchronized(this) { socket.also { socket = null } }
        runCatching { ws?.close(1000, "leave") }
        emit(State.CLOSED)
    }

    fun close() = stop()

    fun trySend(payload: JSONObject): Boolean = false

    companion object {
        const val INBOUND_SUPPORTED = false

        private const val MAX_ATTEMPTS = 6
        private const val MAX_BACKOFF_MS = 30_000L
    }
}
