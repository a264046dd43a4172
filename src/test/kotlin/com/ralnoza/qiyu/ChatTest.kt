/*
 * UI tests of the messages tab and chat screen, signed in as 13800000001 (林夕) against the stub
 * server. Most tests first call match(), which records likes in both directions and returns the
 * pair's thread. They then drive the screen with AppTestBase's launch, tap and type, and check the
 * result either on screen or in the stub state through waitState. Writes to the state happen
 * inside synchronized(state), since the server threads read it concurrently.
 */
package com.ralnoza.qiyu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ralnoza.qiyu.stubs.Conversation
import com.ralnoza.qiyu.stubs.png
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTestBase() {
    private val lin get() = user("13800000001")
    private val chen get() = user("13800000004")
    private val xu get() = user("13800000005")

    /** Makes 林夕 and [other] a mutual pair and returns their thread. */
    private fun match(other: com.ralnoza.qiyu.stubs.User): Conversation = synchronized(state) {
        // threadOf is non-null only once both likes exist. The !! fails the test otherwise.
        state.like(lin, other); state.like(other, lin); state.threadOf(lin.id, other.id)!!
    }

    private fun openChat() {
        // The input placeholder shows only once the chat screen is open, so waiting for it marks
        // the end of navigation.
        launch("13800000001"); tap("消息"); tap("陈屿"); waitFor("说点什么…")
        assertTrue(shows("陈屿"))
    }

    @Test fun chatListSearchFiltersByCity() {
        match(chen); match(xu)
        launch("13800000001"); tap("消息"); waitFor("许然")
        // 北京 keeps 许然 and drops 陈屿. 广州 below matches neither, which shows the empty-result text.
        type("搜索昵称、城市或消息", "北京")
        assertTrue(shows("许然"))
        assertTrue(!shows("陈屿"))
        // ⊗ clears the search field before the second query.
        tap("⊗"); type("搜索昵称、城市或消息", "广州")
        assertTrue(shows("没找到匹配的会话"))
    }

    @Test fun longPressDeletesOneThread() {
        val t = match(chen)
        launch("13800000001"); tap("消息"); waitFor("陈屿")
        // A long press needs performTouchInput, since tap only clicks.
        compose.onNode(hasText("陈屿")).performTouchInput { longClick() }
        settle(); tap("删除")
        // Deleting hides the thread for 林夕 by adding his id to hiddenFor. The thread itself stays
        // in the state.
        waitState { lin.id in t.hiddenFor }
        waitFor("还没有会话")
    }

    @Test fun bulkDeleteHidesSelectedThreads() {
        val a = match(chen); val b = match(xu)
        launch("13800000001"); tap("消息"); waitFor("许然")
        // In bulk mode, tapping a row selects it; the header count confirms both selections.
        tap("批量删除"); tap("陈屿"); tap("许然")
        assertTrue(shows("已选 2 个会话"))
        tap("删除")
        waitState { lin.id in a.hiddenFor && lin.id in b.hiddenFor }
    }

    @Test fun openChatShowsMessagesOnTheirSides() {
        val t = match(chen)
        synchronized(state) { state.postMessage(t, chen, "text", "周末一起去书店吗"); state.postMessage(t, lin, "text", "好呀") }
        openChat()
        waitFor("周末一起去书店吗"); waitFor("好呀")
        // Compares the bubbles' left edges in root coordinates: 林夕's own "好呀" must sit further
        // right than 陈屿's message.
        fun left(text: String) = compose.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.left
        assertTrue(left("好呀") > left("周末一起去书店吗"))
    }

    @Test fun sendText() {
        val t = match(chen)
        openChat()
        type("说点什么…", "你好，陈屿")
        tap("发送")
        waitState { state.messages.any { it.tid == t.id && it.sender == lin.id && it.kind == "text" && it.body == "你好，陈屿" } }
        waitFor("你好，陈屿")
    }

    @Test fun sendPicture() {
        val t = match(chen)
        openChat()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val f = File(ctx.cacheDir, "pic.png").apply { writeBytes(png("pic")) }
        tap("图片")
        // The picker is answered through Robolectric's shadow, by returning a file Uri to the
        // activity-for-result that was started.
        scenario!!.onActivity { a ->
            val sa = shadowOf(a)
            val req = sa.nextStartedActivityForResult
            sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        waitState { state.messages.any { it.tid == t.id && it.sender == lin.id && it.kind == "image" } }
        val url = synchronized(state) { state.messages.last { it.kind == "image" }.body }
        // The last path segment of the image message's URL is the key of the stored upload.
        assertTrue(state.uploads.containsKey(url.substringAfterLast('/')))
    }

    @Test fun sendGiftCostsPointsAndFillsCabinet() {
        val t = match(chen)
        val before = lin.points to chen.points
        openChat()
        tap("礼物"); waitFor("玫瑰")
        tap("玫瑰")
        waitState { state.messages.any { it.tid == t.id && it.kind == "gift" } }
        // The rose moves 10 points: 10 are taken from 林夕 and 10 are added to 陈屿.
        assertEquals(before.first - 10, lin.points)
        assertEquals(before.second + 10, chen.points)
        assertTrue(state.giftsSent.any { it.from == lin.id && it.to == chen.id && it.key == "rose" })
    }

    @Test fun messageArrivesThroughSocket() {
        val t = match(chen)
        openChat()
        // Waits until the chat's socket is registered for this thread, so the server-side message
        // is pushed to it.
        waitState { state.sockets[t.id].orEmpty().isNotEmpty() }
        synchronized(state) { state.postMessage(t, chen, "text", "刚到家，你呢") }
        waitFor("刚到家，你呢", ms = 2500)
    }

    @Test fun chatSettingsAppliesUnlockedSkin() {
        val t = match(chen)
        // The skin is unlocked before launch, so the chat settings list it as selectable.
        synchronized(state) { lin.skins += "bubble_soft" }
        openChat()
        compose.onNodeWithContentDescription("资料").performClick(); settle()
        waitFor("聊天设置"); waitFor("查看资料 ›")
        tap("气泡样式"); waitFor("柔和气泡")
        tap("柔和气泡")
        waitState { lin.applied["bubble"] == "bubble_soft" }
        assertEquals("bubble_soft", lin.applied["bubble"])
    }
}
