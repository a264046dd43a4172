/*
 * Covers two support paths: a ticket opened from the membership page, and feedback sent from
 * settings. Each test writes a staff reply straight into the server state, then leaves and reopens
 * the page so the ticket list is fetched again. Results are checked in state.tickets as well as on
 * screen.
 */
package com.ralnoza.qiyu

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServiceTest : MeTestBase() {
    @Test fun customerServiceTicketShowsStaffReply() {
        // Categories may come as objects with a label or a name.
        state.data.getJSONObject("feedback").put("categories", JSONArray().put(JSONObject().put("label", "会员问题")).put(JSONObject().put("name", "其他")))
        openMe(); tap("会员中心"); tap("联系客服咨询")
        waitFor("在线咨询")
        tap("联系客服")
        type("问题描述（5字以上）", "会员怎么开通呢")
        tap("提交")
        // Submission is awaited in the server state. The ticket takes the first category, which
        // arrived as a label object.
        waitState { state.tickets.size == 1 }
        val t = state.tickets.single()
        assertEquals("会员问题" to "会员怎么开通呢", t.category to t.content)
        waitFor("会员怎么开通呢")
        // Unanswered, the ticket's reply is null and no staff reply shows.
        assertFalse(shows("客服回复", substring = true))
        // Written under the state's lock; the reply appears only after the page is left with up
        // and opened again.
        synchronized(state) { state.staffReply(t.id, "请联系官方客服开通") }
        up(); tap("会员中心"); tap("联系客服咨询")
        waitFor("客服回复：请联系官方客服开通")
    }

    @Test fun feedbackRefusesShortTextThenSubmitsAndFollowsUp() {
        openMe(); settings("客服与反馈")
        waitFor("账号问题")
        type("请输入你的建议或遇到的问题", "太短")
        tap("提交给客服")
        waitFor("问题描述至少 5 个字")
        assertTrue(state.tickets.isEmpty())
        type("请输入你的建议或遇到的问题", "收不到验证码怎么办")
        tap("提交给客服")
        waitFor("提交成功，客服会尽快处理")
        val t = state.tickets.single()
        assertEquals("收不到验证码怎么办", t.content)
        synchronized(state) { state.staffReply(t.id, "请检查手机信号") }
        up(); settings("客服与反馈")
        waitFor("请检查手机信号")
        tap("继续追问")
        type("补充说明", "信号是满格的")
        tap("发送回复")
        // Two replies: the staff one first, then the user's follow-up, which is last and not from
        // staff.
        waitState { t.replies.size == 2 }
        assertFalse(t.replies.last().fromStaff)
        assertEquals("信号是满格的", t.replies.last().content)
        waitFor("信号是满格的")
    }
}
