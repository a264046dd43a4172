/*
 * Bundles a row scope, the view model, a thread id and three mutable states into a no-argument
 * callback that hands them all to chatScreenRowAction.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.ChatSocket
import com.ralnoza.qiyu.vm.AppViewModel
import org.json.JSONObject

internal class ChatScreenRowAction(
    private val scope: RowScope,
    private val model: AppViewModel,
    private val tid: Int,
    private val input: MutableState<String>,
    private val socketRef: MutableState<ChatSocket?>,
    private val sentCount: MutableState<Int>,
) : () -> Unit {
    /**
     * Each call forwards the captured values unchanged.
     */
    override fun invoke() = chatScreenRowAction(scope, model, tid, input, socketRef, sentCount)
}

// 发送按钮：优先走 WS，不可用时走 HTTP 兜底
internal fun chatScreenRowAction(
    scope: RowScope,
    vm: AppViewModel,
    tid: Int,
    input: MutableState<String>,
    socketRef: MutableState<ChatSocket?>,
    sentCount: MutableState<Int>,
) {
    val text = input.value.trim()
    if (text.isNotEmpty()) {
        input.value = ""
        // 优先走 WS，不可用时走 HTTP 兜底
        val okWs = runCatching { socketRef.value?.trySend(JSONObject().put("kind", "text").put("text", text)) == true }.getOrDefault(false)
        if (!okWs) vm.sendMessage(tid, text)
        // Incremented for either path, so the poll re-fetches and picks up the
        // server's copy.
        sentCount.value++
    }
}
