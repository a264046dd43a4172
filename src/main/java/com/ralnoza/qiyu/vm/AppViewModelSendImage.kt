/*
 * Posts to chat tid with kind "image" and the URL carried in the text field. Failures only show a
 * toast.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

suspend fun AppViewModel.sendImageTask(tid: Int, url: String) {
    try {
        Http.post("/api/chats/$tid/messages", JSONObject().put("kind", "image").put("text", url))
    } catch (t: Throwable) { toast(t.message ?: "发送失败") }
}
