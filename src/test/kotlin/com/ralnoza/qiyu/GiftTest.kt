/*
 * UI tests for the me tab's gift, cabinet, blacklist and lottery pages as 13800000001. openMe
 * launches the app, opens 我的 and taps each given row in order. Server state is seeded under the
 * state lock before launch, then checked after the taps.
 */
package com.ralnoza.qiyu

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.ralnoza.qiyu.stubs.Block
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GiftTest : AppTestBase() {
    private val lin get() = user("13800000001")
    private val xu get() = user("13800000005")

    private fun openMe(vararg rows: String) {
        launch("13800000001"); tap("我的"); waitFor("编辑资料")
        rows.forEach { tap(it) }
    }

    @Test fun giftShopListsGiftsByAffordability() {
        // With 15 points the shop shows exactly one 兑换 button and four 积分不足 labels.
        synchronized(state) { lin.points = 15 }
        openMe("设置", "积分礼物"); waitFor("玫瑰")
        assertTrue(shows("15"))
        assertEquals(1, compose.onAllNodes(hasText("兑换")).fetchSemanticsNodes().size)
        assertEquals(4, compose.onAllNodes(hasText("积分不足")).fetchSemanticsNodes().size)
        tap("兑换")
        assertTrue(shows("送出后会进入对方礼柜", substring = true))
    }

    @Test fun cabinetRedeemsGiftIntoSkin() {
        // The gift is given on the server before launch, so the cabinet lists it from 许然.
        val g = synchronized(state) { state.giveGift(xu, lin, "rose") }
        openMe("我的礼物柜"); waitFor("来自 许然", substring = true)
        tap("兑换装扮"); tap("柔和气泡")
        waitState { g.redeemedSkin == "bubble_soft" }
        assertTrue("bubble_soft" in lin.skins)
        waitFor("已兑换")
    }

    @Test fun blocksListUnblock() {
        synchronized(state) { state.blocks += Block(state.nextId(), lin.id, xu.id, "骚扰", state.now()) }
        openMe("黑名单"); waitFor("许然")
        tap("解除")
        // The first 解除 opens a dialog, and the 解除 inside that dialog confirms.
        compose.onAllNodes(hasText("解除") and hasAnyAncestor(isDialog())).onFirst().performClick()
        waitState { state.blocks.isEmpty() }
        waitFor("黑名单是空的")
    }

    @Test fun lotteryDraw() {
        val before = lin.points
        openMe("抽奖"); waitFor("抽一次（10 积分）")
        tap("抽一次（10 积分）")
        waitState { state.draws.size == 1 }
        // A draw costs 10 points and adds the prize's points.
        assertEquals(before - 10 + state.draws[0].points, lin.points)
        waitFor("抽到：${state.draws[0].name}")
    }

    @Test fun lotteryDrawDisabledWhenNoneLeft() {
        // Three draws use up the daily 3, so the counter reads 0/3 and the button is disabled.
        synchronized(state) { repeat(3) { state.draw(lin) } }
        openMe("抽奖"); waitFor("今日可抽 0/3")
        compose.onNode(hasText("抽一次（10 积分）")).assertIsNotEnabled()
    }
}
