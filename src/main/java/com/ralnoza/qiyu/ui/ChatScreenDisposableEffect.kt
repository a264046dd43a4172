/*
 * Captures a thread id, a channel and three mutable states so they can be passed to
 * chatScreenDisposableEffect.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.ChatSocket
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

internal class ChatScreenDisposableEffect(
    private val tid: Int,
    private val channel: Channel<JSONObject>,
    private val wsState: MutableState<String>,
    private val reconnectCount: MutableState<Int>,
    private val socketRef: MutableState<ChatSocket?>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The DisposableEffectScope received at run time is added last.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        chatScreenDisposableEffect(tid, channel, wsState, reconnectCount, socketRef, scope)
}

// WebSocket 实时接收新消息：打开 tid 的会话 socket，离开时由 ChatScreenOnDispose 收尾
internal fun chatScreenDisposableEffect(
    tid: Int,
    incoming: Channel<JSONObject>,
    wsState: MutableState<String>,
    reconnectCount: MutableState<Int>,
    socketRef: MutableState<ChatSocket?>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Callbacks, in order: a received frame, a state change stored by enum name (compared with
    // "OPEN" by the poll), and a reconnect, which restarts the poll.
    val sock = ChatSocket(
        tid,
        { incoming.trySend(it) },
        { wsState.value = it.name },
        { reconnectCount.value = reconnectCount.value + 1 },
    )
    socketRef.value = sock
    sock.start()
    return ChatScreenOnDispose(sock, incoming, socketRef)
}
