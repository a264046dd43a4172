/*
 * Posts text as JSON to the chat with id tid, inside viewModelScope.
 */
package com.ralnoza.qiyu.vm

import androidx.lifecycle.viewModelScope
import com.ralnoza.qiyu.net.Http
import kotlinx.coroutines.launch
import org.json.JSONObject

fun AppViewModel.sendMessageTask(tid: Int, text: String) {
    viewModelScope.launch {
        try {
            Http.post("/api/chats/$tid/messages", JSONObject().put("text", text))
        } catch (e: Throwable) {
            // Failures become a toast, using fixed text when the message is null.
            toast(e.message ?: "发送失败")
        }
    }
}
