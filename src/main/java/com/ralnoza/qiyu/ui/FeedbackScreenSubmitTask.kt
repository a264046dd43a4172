/*
 * Submits a feedback entry built from the category, content and contact fields. On success it
 * clears the content, sets a confirmation message and reloads through loadFeedback. Any failure's
 * message goes to err, and busy is reset in every case.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState

import com.ralnoza.qiyu.net.Http

import org.json.JSONArray
import org.json.JSONObject

private class FeedbackScreenSubmitTask(
    private val cat: MutableState<String>,
    private val content: MutableState<String>,
    private val contact: MutableState<String>,
    private val ok: MutableState<String>,
    private val meta: MutableState<JSONObject?>,
    private val mine: MutableState<JSONArray>,
    private val err: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // A blank category falls back to "其他"; content and contact are trimmed, so
            // whitespace-only input is sent empty.
            val body = JSONObject().put("category", cat.value.ifBlank { "其他" }).put("content", content.value.trim()).put("contact", contact.value.trim())
            Http.post("/api/feedback", body)
            // Only content is cleared; category and contact stay for the next entry.
            content.value = ""
            ok.value = "已提交，客服回复会送到通知并显示在下方"
            // Reload meta and own feedback list after a successful submit
            loadFeedback(meta, mine, cat, err)
        } catch (e: Exception) {
            err.value = e.message ?: "提交失败"
        } finally {
            busy.value = false
        }
    }
}
