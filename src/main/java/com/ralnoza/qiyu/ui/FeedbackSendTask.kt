/*
 * Posts a reply to ticket id, then sets ok and reloads with the shared states to refresh the
 * lists through loadFeedback. Any exception puts its message, or a default, into err.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState

import com.ralnoza.qiyu.net.Http

import org.json.JSONArray
import org.json.JSONObject

internal class FeedbackSendTask(private val id: Int, private val text: String,
    private val ok: MutableState<String>,
    private val meta: MutableState<JSONObject?>,
    private val mine: MutableState<JSONArray>,
    private val cat: MutableState<String>,
    private val err: MutableState<String>) {
    suspend operator fun invoke() {
        try {
            Http.post("/api/feedback/$id/reply", JSONObject().put("content", text))
            ok.value = "已发送"; loadFeedback(meta, mine, cat, err)
        } catch (e: Exception) { err.value = e.message ?: "发送失败" }
    }
}
