/*
 * Stand-in for the phone the app runs on: starts MainActivity under Robolectric against the server
 * stand-in (StubServer, or the one that -Dqiyu.base names) and plays the user's part from the steps
 * in -Dsteps, separated by '|':
 *   tap:TEXT        taps the first node showing TEXT or described as TEXT (tap:TEXT#2 the second),
 *                   scrolling to it when needed
 *   hold:TEXT       long-presses the first node showing TEXT
 *   switch:LABEL    toggles the switch on the row that shows LABEL
 *   type:LABEL=TEXT types TEXT into the field whose label or placeholder is LABEL
 *   pick:FILE       answers the open photo or video picker with FILE
 *   back            presses back
 *   restart         closes MainActivity and launches it again, keeping the app's data
 *   wait:SECONDS    lets the app work for that long
 * After the launch and after each step it prints the toast shown since the last step, if any, and
 * the texts on the screen, and saves target/run/step-N.png. Run through surefire: see the README's
 * Start section. The screen is 800dp tall, so that sheets and dialogs fit on it.
 */
package com.ralnoza.qiyu.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.ralnoza.qiyu.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()
    private var toasts = 0

    @Test fun run() {
        val server = if (System.getProperty("qiyu.base").isNullOrBlank()) StubServer() else null
        val base = server?.start() ?: System.getProperty("qiyu.base")
        pointAppAt(base)
        println("server: $base")
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        settle(2000)
        show(scenario, 0, "launch")
        val steps = System.getProperty("steps").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> arg.split('#').let { t ->
                    val nth = t.getOrNull(1)?.toIntOrNull() ?: 1
                    shown(t[0], hasText(t[0]) or hasContentDescription(t[0]), nth).performClick()
                }
                "hold" -> shown(arg).performTouchInput { longClick() }
                "switch" -> {
                    val y = shown(arg).fetchSemanticsNode().boundsInRoot.center.y
                    val switches = compose.onAllNodes(isToggleable())
                    val nearest = switches.fetchSemanticsNodes().withIndex()
                        .minByOrNull { (_, n) -> kotlin.math.abs(n.boundsInRoot.center.y - y) } ?: error("no switch on the screen")
                    switches[nearest.index].performClick()
                }
                "pick" -> scenario.onActivity { a ->
                    val shadow = shadowOf(a)
                    val request = shadow.nextStartedActivityForResult ?: error("no picker is open")
                    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
                }
                "type" -> arg.split('=', limit = 2).let { (label, text) ->
                    node(hasSetTextAction() and (hasText(label, substring = true) or hasAnyDescendant(hasText(label, substring = true))))
                        .apply { performTextClearance() }.performTextInput(text)
                }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "restart" -> { scenario.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
                "wait" -> settle(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                else -> error("unknown step: $step")
            }
            settle(1500)
            show(scenario, i + 1, step)
        }
        scenario.close()
        server?.shutdown()
    }

    /** The [nth] node that [m] matches, else one showing [text] in part, scrolled into view. */
    private fun shown(text: String, m: SemanticsMatcher = hasText(text), nth: Int = 1) =
        node(m, hasText(text, substring = true), nth).apply { runCatching { performScrollTo() } }

    /** The first node that [m] matches, scrolling lists to it; else the first that [loose] matches. */
    private fun node(m: SemanticsMatcher, loose: SemanticsMatcher = m, nth: Int = 1): SemanticsNodeInteraction {
        for (x in listOf(m, loose)) {
            find(x, nth)?.let { return it }
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { i -> runCatching { lists[i].performScrollToNode(x) } }
            find(x, nth)?.let { return it }
        }
        error("nothing on the screen matches ${m.description}")
    }

    private fun find(m: SemanticsMatcher, nth: Int = 1) =
        compose.onAllNodes(m).let { if (it.fetchSemanticsNodes().size >= nth) it[nth - 1] else null }

    /** Lets background requests finish and their results reach the screen. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do { compose.waitForIdle(); Thread.sleep(100) } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    private fun show(scenario: ActivityScenario<MainActivity>, n: Int, step: String) {
        println("---- step $n: $step")
        if (ShadowToast.shownToastCount() > toasts) println("[toast] ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        val dir = File("target/run").apply { mkdirs() }
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File(dir, "step-$n.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
        node.children.forEach { printTexts(it) }
    }
}

/** Points the app's hosts (see net/Http.kt, model/Models.kt, update/UpdateChecker.kt) at [base]. */
fun pointAppAt(base: String) {
    System.setProperty("qiyu.base", base)
    System.setProperty("qiyu.media", base)
    System.setProperty("qiyu.update", "$base/app-version.json")
}
