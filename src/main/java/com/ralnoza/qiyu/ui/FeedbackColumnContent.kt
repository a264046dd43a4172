/*
 * Renders one feedback ticket inside a Column: its number and status pill, the category-prefixed
 * content, any replies labelled by sender, and a follow-up link. The link stores this ticket in
 * the shared replyTo state and clears replyText, so a composable holding the same states can open
 * a reply box for it.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.ui.theme.C

import org.json.JSONObject

internal class FeedbackColumnContent(private val ticket: JSONObject,
    private val replyTo: MutableState<JSONObject?>,
    private val replyText: MutableState<String>) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ticket.optString("no"), color = C.sub, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // A blank status_label falls back to the raw status, so
            // {"status":"open","status_label":""} shows "open".
            Pill((ticket.optString("status_label").ifBlank { ticket.optString("status") }), C.brand, C.brandSoft)
        }
        Spacer(Modifier.height(6.dp))
        Text("[${ticket.optString("category")}] ${ticket.optString("content")}", color = C.ink, fontSize = 13.sp, lineHeight = 19.sp)
        // 工单下的回复
        val fbReps = ticket.optJSONArray("replies")
        // The divider and reply list are skipped when replies is absent or empty, so a new ticket
        // shows only its content.
        if (fbReps != null && fbReps.length() > 0) {
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = C.line, thickness = 0.6.dp)
            Spacer(Modifier.height(6.dp))
            for (k in 0 until fbReps.length()) {
                // Entries that are not objects are skipped instead of ending the loop.
                val rp = fbReps.optJSONObject(k) ?: continue
                // from_staff counts as boolean true or the number 1, as in CsScreen; anything else,
                // including a missing one, is shown as the user's own message.
                val fromStaff = rp.optBoolean("from_staff") || rp.optInt("from_staff") == 1
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text(if (fromStaff) "客服  " else "我  ", color = if (fromStaff) C.brand else C.sub, fontSize = 11.sp)
                    Text(rp.optString("content"), color = C.ink, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Clearing replyText keeps a draft started for another ticket from carrying over to
            // this one.
            Text("继续追问", color = C.brand, fontSize = 12.sp, modifier = Modifier.clickable { replyTo.value = ticket; replyText.value = "" })
        }
    }
}
