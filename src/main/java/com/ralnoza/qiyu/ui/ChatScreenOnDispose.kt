/*
 * Tears down a chat socket and the shared objects tied to it when its disposable effect is
 * disposed.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.ChatSocket
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

internal class ChatScreenOnDispose(
    private val sock: ChatSocket,
    private val wsChannel: Channel<JSONObject>,
    private val wsRef: MutableState<ChatSocket?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The socket is stopped first, then wsRef is set to null so state readers see no socket,
        // and wsChannel is closed last so any later send on it fails.
        sock.stop()
        wsRef.value = null
        wsChannel.close()
    }
}
