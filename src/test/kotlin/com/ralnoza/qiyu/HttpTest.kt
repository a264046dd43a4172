/*
 * Tests how Http turns HTTP and network failures into ApiError, and whether the session cookie
 * survives a restart. up() initialises Http with the app context, clears any session and sets
 * qiyu.base to the MockWebServer address. Each test queues canned responses and checks both the
 * results and the recorded requests.
 */
package com.ralnoza.qiyu

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.ralnoza.qiyu.net.Http
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val server = MockWebServer()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun up() {
        Http.init(ctx); Http.clearSession()
        server.start()
        System.setProperty("qiyu.base", server.url("/").toString().trimEnd('/'))
    }

    @After fun down() { runCatching { server.shutdown() } }

    /**
     * Runs the suspend call in runBlocking and returns the ApiError it must throw.
     */
    private fun err(call: suspend () -> Unit): Http.ApiError =
        assertThrows(Http.ApiError::class.java) { runBlocking { call() } }

    @Test fun errorsMapToApiError() {
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"detail":"无权限"}"""))
        // On an error status with a JSON body, the body's detail becomes the message.
        err { Http.getJson("/api/x") }.let { assertEquals(403, it.code); assertEquals("无权限", it.message) }
        server.enqueue(MockResponse().setResponseCode(502))
        // With no body, or a non-JSON body as in the 500 below, the message falls back to 请求失败
        // plus the code.
        err { Http.post("/api/x") }.let { assertEquals(502, it.code); assertEquals("请求失败(502)", it.message) }
        server.enqueue(MockResponse().setResponseCode(500).setBody("<html>oops</html>"))
        assertEquals("请求失败(500)", err { Http.delete("/api/x") }.message)
        // A success with an empty body is returned raw, so the JSON parse fails (not an ApiError).
        server.enqueue(MockResponse().setResponseCode(200))
        assertThrows(JSONException::class.java) { runBlocking { Http.getJson("/api/x") } }
        server.shutdown()
        // Once the server is shut down, a connection failure reports code -1.
        err { Http.getJson("/api/x") }.let { assertEquals(-1, it.code); assertEquals("网络连接失败，请检查网络", it.message) }
    }

    /** Reads the stored prefs file again, as a new process would. */
    private fun restarted(): Context {
        // Waits until pending SharedPreferences writes reach the file, so the fresh instance reads
        // them.
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null)
        // A new SharedPreferencesImpl on the same file reads from disk, not from the cached
        // instance.
        val fresh = Class.forName("android.app.SharedPreferencesImpl")
            .getDeclaredConstructor(File::class.java, Int::class.javaPrimitiveType).apply { isAccessible = true }
            .newInstance(ctx.getSharedPreferencesPath("qiyu_session"), Context.MODE_PRIVATE) as SharedPreferences
        // The wrapper returns that instance for every name and mode.
        return object : ContextWrapper(ctx) { override fun getSharedPreferences(name: String?, mode: Int) = fresh }
    }

    @Test fun sessionCookieSurvivesRestartUntilCleared() {
        server.enqueue(MockResponse().setBody("{}").addHeader("Set-Cookie", "qiyu_sid=abc; Path=/; HttpOnly"))
        // Two more responses, for the two getJson calls after the login.
        repeat(2) { server.enqueue(MockResponse().setBody("{}")) }
        runBlocking { Http.post("/api/auth/login") }
        // A flag write follows the login; the cookie must still be in the file that is read again.
        Http.setFlag(Http.FLAG_SHOW_MATCH_REF, false)
        Http.init(restarted())
        runBlocking { Http.getJson("/api/me") }
        // The first request taken is the login; the second is /api/me, which must carry the
        // cookie.
        server.takeRequest()
        assertEquals("qiyu_sid=abc", server.takeRequest().getHeader("Cookie"))
        Http.clearSession()
        runBlocking { Http.getJson("/api/me") }
        // After clearSession, no Cookie header is sent.
        assertNull(server.takeRequest().getHeader("Cookie"))
    }
}
