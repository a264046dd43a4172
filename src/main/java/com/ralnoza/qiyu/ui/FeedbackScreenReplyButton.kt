/*
 * Renders the send button for one feedback entry. A click trims the typed reply, clears the reply
 * target and launches FeedbackSendTask in the given scope, which receives the shared status and
 * list states.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun FeedbackScreenReplyButton(
    ticket: JSONObject,
    scope: CoroutineScope,
    replyText: MutableState<String>,
    replyTo: MutableState<JSONObject?>,
    ok: MutableState<String>,
    meta: MutableState<JSONObject?>,
    mine: MutableState<JSONArray>,
    cat: MutableState<String>,
    err: MutableState<String>,
) {
    // The lambda is rebuilt only when ticket or scope changes. It still sends the current text because
    // replyText.value is read at click time, not when the lambda is created.
    val sendReply = remember(ticket, scope) {
        {
            val fid = ticket.optInt("id")
            val msg = replyText.value.trim()
            // This runs before the blank check, so a blank reply still closes the reply target
            // without sending anything.
            replyTo.value = null
            if (msg.isNotBlank()) {
                scope.launch {
                    FeedbackSendTask(
                        fid,
                        msg,
                        ok,
                        meta,
                        mine,
                        cat,
                        err,
                    )()
                }
            }
        }
    }
    TextButton(onClick = sendReply, enabled = true) { Text("发送回复") }
}
