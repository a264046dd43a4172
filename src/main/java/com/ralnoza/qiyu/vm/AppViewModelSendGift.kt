/*
 * Posts a gift to chat tid, then refetches /api/me and replaces the me profile in state.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.model.toProfile
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

suspend fun AppViewModel.sendGiftTask(tid: Int, giftKey: String, onDone: () -> Unit) {
    try {
        Http.post("/api/chats/$tid/gift", JSONObject().put("gift", giftKey))
        val me = Http.getJson("/api/me")
        val profile = me.optJSONObject("user")?.toProfile()
        // A response without a user object keeps the previous profile instead of clearing it.
        update { s -> s.copy(me = profile ?: s.me) }
        onDone()
        toast("礼物已送出")
    } catch (t: Throwable) {
        toast(t.message ?: "送礼失败")
    }
}
