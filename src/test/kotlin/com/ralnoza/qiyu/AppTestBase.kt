/*
 * Shared set-up for the app's tests: a fresh server stand-in on a loopback port for each test, the
 * app's hosts pointed at it, MainActivity launched under Robolectric, and the user's gestures.
 */
package com.ralnoza.qiyu

import android.content.Context
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralnoza.qiyu.stubs.StubServer
import com.ralnoza.qiyu.stubs.User
import com.ralnoza.qiyu.stubs.pointAppAt
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: StubServer
    var scenario: ActivityScenario<MainActivity>? = null
    val state get() = server.state

    @Before fun startServer() {
        reviveUiDispatcher()
        server = StubServer()
        pointAppAt(server.start())
    }

    @After fun stopServer() {
        scenario?.close()
        server.shutdown()
    }

    /**
     * Robolectric clears the main looper between tests. A post that Compose's UI dispatcher left there as
     * the previous test ended (a state write from another thread while the activity closed) is then lost,
     * the dispatcher waits for it forever and no later test gets idle: clear its flags and post again.
     */
    private fun reviveUiDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(d, false)
        }
        d.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** A seeded user (phones 13800000001..6 in stubs/data.json). */
    fun user(phone: String): User = state.userByPhone(phone)!!

    /** Launches the app; with [phone], as that user signed in earlier (the session cookie is stored). */
    fun launch(phone: String? = null): ActivityScenario<MainActivity> {
        if (phone != null) {
            val token = synchronized(state) { state.login(phone, state.sendCode(phone), "").second }
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("qiyu_session", Context.MODE_PRIVATE)
                .edit().putString("qiyu_sid", token).commit()
        }
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it; settle() }
    }

    /** Lets background requests finish and their results reach the screen. */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        do { compose.waitForIdle(); Thread.sleep(50) } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    /** Waits until [text] shows (exactly, or as part of a text when [substring]). */
    fun waitFor(text: String, substring: Boolean = false, ms: Long = 5000) {
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits until [cond] holds on the server's state. */
    fun waitState(ms: Long = 5000, cond: () -> Boolean) = compose.waitUntil(ms) { synchronized(state) { cond() } }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Taps the first node showing [text], scrolling a list to it when needed. */
    fun tap(text: String, substring: Boolean = false) {
        node(hasText(text, substring)).apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /** Types into the field whose label or placeholder is [label]. */
    fun type(label: String, text: String) {
        node(hasSetTextAction() and (hasText(label, true) or hasAnyDescendant(hasText(label, true))))
            .apply { performTextClearance() }.performTextInput(text)
        settle(200)
    }

    /** Flips the switch on the row that shows [label]. */
    fun toggle(label: String) {
        val row = node(hasText(label)).apply { runCatching { performScrollTo() } }.fetchSemanticsNode().boundsInWindow
        val switches = compose.onAllNodes(isToggleable())
        switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInWindow.top < row.bottom && it.boundsInWindow.bottom > row.top }].performClick()
        settle()
    }

    fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    private fun node(m: SemanticsMatcher): SemanticsNodeInteraction {
        find(m)?.let { return it }
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { i -> runCatching { lists[i].performScrollToNode(m) } }
        return find(m) ?: compose.onAllNodes(m)[0]
    }

    private fun find(m: SemanticsMatcher) =
        compose.onAllNodes(m).let { if (it.fetchSemanticsNodes().isNotEmpty()) it[0] else null }
}
