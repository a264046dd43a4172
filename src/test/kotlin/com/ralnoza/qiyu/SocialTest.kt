/*
 * Tests what one user does to another: notices, the likes list, and the profile page's like,
 * compatibility, report and block. openLikes seeds a like from xu to lin before launch so the list
 * has an entry, and openProfile builds on it. Outcomes are awaited in the server state with
 * waitState, because the app's requests finish after the tap returns.
 */
package com.ralnoza.qiyu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SocialTest : AppTestBase() {
    private val lin get() = user("13800000001")
    private val xu get() = user("13800000005")

    /** 许然 likes 林夕, who opens her likes list from Me › 设置. */
    private fun openLikes() {
        synchronized(state) { state.like(xu, lin) }
        launch("13800000001"); tap("我的"); tap("设置"); tap("我的喜欢"); waitFor("许然")
    }

    private fun openProfile() {
        openLikes(); tap("许然"); waitFor("拉黑 TA")
    }

    @Test fun noticesMarkOneThenAll() {
        synchronized(state) { state.notify(lin.id, "活动提醒", "周末有线下活动"); state.notify(lin.id, "系统消息", "资料审核通过") }
        launch("13800000001"); tap("消息"); tap("系统通知"); waitFor("活动提醒")
        tap("活动提醒")
        // Opening one notice marks only that notice read; the other stays unread until the
        // mark-all tap.
        waitState { state.notices.single { it.title == "活动提醒" }.read }
        assertFalse(state.notices.single { it.title == "系统消息" }.read)
        tap("全部已读")
        waitState { state.notices.filter { it.uid == lin.id }.all { it.read } }
        // Lets the screen catch up: once nothing is unread, the mark-all button is gone.
        settle()
        assertFalse(shows("全部已读"))
    }

    @Test fun likesListLikeBackMakesMatch() {
        openLikes()
        tap("喜欢")
        // Liking back someone who already liked you makes the pair mutual and opens a chat thread.
        waitState { state.mutual(lin.id, xu.id) }
        assertTrue(state.threadOf(lin.id, xu.id) != null)
    }

    @Test fun likesListPass() {
        openLikes()
        tap("跳过")
        // A pass records the ordered pair (lin.id, xu.id) and creates no match.
        waitState { (lin.id to xu.id) in state.passes }
        assertFalse(state.mutual(lin.id, xu.id))
    }

    @Test fun profileLike() {
        openProfile()
        tap("喜欢 TA")
        waitState { state.mutual(lin.id, xu.id) }
    }

    @Test fun profileShowsCompatibility() {
        openProfile()
        // The expected score and label come from the server's own compat, computed under the lock,
        // so the dialog must show the same values.
        val c = synchronized(state) { state.compat(lin, xu) }
        tap("合契度"); waitFor("知道了")
        assertTrue(shows(c.getInt("score").toString()))
        assertTrue(shows(c.getString("label")))
    }

    @Test fun lockedReportLeadsToMembershipPage() {
        openProfile()
        tap("合契度报告"); waitFor("开通会员")
        assertTrue(shows("已锁定"))
        tap("开通会员"); waitFor("会员权益")
        waitFor("尚未开通会员")
    }

    @Test fun profileReport() {
        openProfile()
        tap("举报"); tap("虚假资料")
        waitState { state.reports.any { it.from == lin.id && it.target == xu.id && it.reason == "虚假资料" } }
    }

    @Test fun profileBlockClosesProfile() {
        openProfile()
        tap("拉黑 TA")
        waitState { state.blocks.any { it.by == lin.id && it.target == xu.id } }
        settle()
        assertFalse(shows("拉黑 TA"))
        // Exactly one block is recorded for the single tap.
        assertEquals(1, state.blocks.size)
    }
}
