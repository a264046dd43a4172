/*
 * Tests ChatSocket's reconnect backoff, its final close codes, stop/start races and frame
 * filtering against a MockWebServer WebSocket. Each test builds a socket through socket(), which
 * clears states and wires three callbacks. One collects each frame's "id" into got, one appends
 * each reported State to states, and one counts reconnects. socket() also swaps the socket's
 * private timer for a Timer that logs every requested delay and runs the reconnect after a fixed
 * hold. serve() scripts what each upgraded connection sends before closing. up() sets the
 * qiyu.base system property to the server's address.
 */
package com.ralnoza.qiyu

import androidx.test.core.app.ApplicationProvider
import com.ralnoza.qiyu.net.ChatSocket
import com.ralnoza.qiyu.net.ChatSocket.State
import com.ralnoza.qiyu.net.Http
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatSocketTest {
    private val server = MockWebServer()
    private val states = CopyOnWriteArrayList<State>()
    private val got = CopyOnWriteArrayList<Any>()
    @Volatile private var reconnected = 0

    /** Records each reconnect delay and runs the reconnect after [hold] ms instead. */
    private class Timer(val hold: Long) : ScheduledThreadPoolExecutor(1) {
        /**
         * schedule runs on socket threads while the test thread reads delays, so the list is
         * copy-on-write.
         */
        val delays = CopyOnWriteArrayList<Long>()
        override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> {
            // With the default hold of 0, the backoff test runs at once instead of waiting the
            // full 1000+2000+4000+8000+16000+30000 = 61000 ms.
            delays += unit.toMillis(delay); return super.schedule(command, hold, TimeUnit.MILLISECONDS)
        }
    }

    private fun socket(hold: Long = 0): Pair<ChatSocket, Timer> {
        states.clear()
        // Socket id is 7. The first callback stores opt("id"), so got holds raw id values.
        val s = ChatSocket(7, { got += it.opt("id") }, { states += it }, { reconnected++ })
        // The field is replaced before start() is called, so every scheduled reconnect passes
        // through this Timer.
        return s to Timer(hold).also { ChatSocket::class.java.getDeclaredField("timer").apply { isAccessible = true }.set(s, it) }
    }

    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 s, then asserts once more so that a timeout fails the
        // test.
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(cond())
    }

    /** Every socket opens, sends [frames], then is closed by the server with [code]. */
    private fun serve(code: Int, vararg frames: String) {
        server.dispatcher = object : Dispatcher() {
            // Every request is upgraded: the server sends the frames in order, then closes with
            // the given code.
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { frames.forEach { webSocket.send(it) }; webSocket.close(code, "bye") }
            })
        }
    }

    @Before fun up() {
        Http.init(ApplicationProvider.getApplicationContext())
        server.start()
        // trimEnd removes the trailing slash that url("/") adds.
        System.setProperty("qiyu.base", server.url("/").toString().trimEnd('/'))
    }

    @After fun down() { runCatching { server.shutdown() } }

    @Test fun backoffDoublesUpToTheCapThenGivesUp() {
        // With the server gone every connect fails. The delays double 1000→16000, the next is
        // capped at 30000, and after that sixth wait the socket reports DISABLED.
        server.shutdown()
        val (s, t) = socket()
        s.start()
        waitUntil { State.DISABLED in states }
        assertEquals(listOf(1000L, 2000, 4000, 8000, 16000, 30000), t.delays)
    }

    @Test fun closeCodes4401And4403AreFinalOthersReconnect() {
        // For 4401 and 4403 the socket opens and then goes straight to DISABLED, scheduling no
        // delay.
        for (code in listOf(4401, 4403)) {
            serve(code)
            val (s, t) = socket()
            s.start()
            waitUntil { states.lastOrNull() == State.DISABLED }
            assertEquals(listOf(State.CONNECTING, State.OPEN, State.DISABLED), states)
            assertEquals(emptyList<Long>(), t.delays)
        }
        // Any other close reconnects, and each open resets the backoff.
        serve(1011)
        val (s, t) = socket()
        s.start()
        waitUntil { t.delays.size >= 3 }
        s.stop()
        // Every delay is 1000 because each successful open resets the backoff before the next
        // close.
        assertTrue(t.delays.all { it == 1000L })
        assertTrue(reconnected >= 2)
    }

    @Test fun stopAndStartDuringAConnectLeaveOneSocketAtMost() {
        // The first handshake is refused, later ones open after 300 ms and stay open.
        val opened = CopyOnWriteArrayList<String>()
        var handshakes = 0
        server.dispatcher = object : Dispatcher() {
            // The first handshake gets a 500, so start() schedules a reconnect. A hold of 1500
            // keeps it pending.
            override fun dispatch(request: RecordedRequest) = if (handshakes++ == 0) MockResponse().setResponseCode(500)
                else MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS).withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { opened += "open" }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { opened += "closed" }
                })
        }
        // start during the backoff wait opens a socket, and the scheduled reconnect then opens none.
        val (s, t) = socket(hold = 1500)
        s.start()
        waitUntil { t.delays.size == 1 }
        // This second start() comes during the held wait. Sleeping 1800 ms lets the held reconnect
        // fire, and requestCount 2 shows it made no new request.
        s.start()
        waitUntil { State.OPEN in states }
        Thread.sleep(1800)
        assertEquals(2, server.requestCount)
        s.stop()
        // stop while the handshake is pending: the socket is closed when it opens, and never reports OPEN.
        val (p, _) = socket()
        // The stop comes inside the 300 ms header delay. The two "closed" counts are s's socket
        // closed by stop and p's closed once it opens.
        p.start(); p.stop()
        waitUntil { opened.count { it == "closed" } == 2 }
        assertEquals(listOf(State.CONNECTING, State.CLOSED), states.distinct())
    }

    @Test fun onlyObjectFramesWithAnIdReachTheChat() {
        // "pong" is not an object, "{}" has no id and the third has a null id, so only id 5
        // reaches got. Waiting for DISABLED after the 4401 close means every frame was handled
        // first.
        serve(4401, "pong", "{}", """{"id":null}""", JSONObject().put("id", 5).put("body", "hi").toString())
        val (s, _) = socket()
        s.start()
        waitUntil { State.DISABLED in states }
        assertEquals(listOf(5), got)
    }
}
