/*
 * Renders the customer-service page: it loads service info, an FAQ and the user's recent feedback
 * tickets, and offers a dialog for submitting new feedback. All three loads run in one
 * LaunchedEffect keyed on a refresh counter, so any change to that counter repeats every request.
 * A successful submit increments the counter, which is how the ticket list and the unread count
 * pick up the new entry. The dialog reads the same meta object through categoriesOf to build its
 * category choices, and staffReplyText picks the reply shown under each ticket. Server data stays
 * as raw JSONObject values read with opt getters, so a missing key falls back to a default instead
 * of failing.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.apiGet
import com.ralnoza.qiyu.vm.apiPostStrict
import org.json.JSONArray
import org.json.JSONObject

// 客服中心：在线咨询信息、FAQ、反馈提交
@Composable
fun CsScreen(vm: AppViewModel, onBack: () -> Unit) {
    // meta stays null until the meta request succeeds, and every reader uses safe calls, so the
    // page shows its defaults until then.
    var meta by remember { mutableStateOf<JSONObject?>(null) }
    var unread by remember { mutableStateOf(0) }
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // refresh is only a trigger: its value is never read, and only a change to it restarts the
    // effect.
    var refresh by remember { mutableStateOf(0) }
    var showForm by remember { mutableStateOf(false) }

    // The effect runs once on entry and again whenever refresh changes; the three requests go out
    // in this order, and each callback writes only its own state.
    LaunchedEffect(refresh) {
        apiGet(vm, "/api/feedback/meta") { meta = it }
        // optInt returns 0 when "count" is absent, which also hides the unread suffix in the
        // title.
        apiGet(vm, "/api/feedback/unread") { unread = it.optInt("count") }
        apiGet(vm, "/api/feedback/mine") {
            val arr = it.optJSONArray("items")
            // Entries that are not objects are skipped, so [obj, null, obj] yields two items; a
            // missing "items" array gives an empty list.
            items = buildList { if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o -> add(o) } }
        }
    }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        // For example, unread 3 puts the reply count in the title, while 0 leaves the plain title.
        val title = if (unread > 0) "客服中心（$unread 条新回复）" else "客服中心"
        // The header's right action and the contact button below both open the same form by
        // setting showForm.
        SubPageHeader(title, onBack, rightText = "我要反馈") { showForm = true }

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(12.dp))
            Box(Modifier.padding(horizontal = 16.dp)) {
                CardBox(padding = 16) {
                    Text("在线咨询", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // optString gives an empty string for a missing key, and ifBlank then
                    // substitutes the default hours text.
                    Text(
                        meta?.optString("service_hours").orEmpty().ifBlank { "工作日 09:00-21:00" },
                        color = C.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)
                    )
                    // Unlike service hours, the email and reply-hint rows have no fallback and are
                    // left out entirely when blank.
                    meta?.optString("email").orEmpty().takeIf { it.isNotBlank() }?.let {
                        Text("邮箱：$it", color = C.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                    meta?.optString("reply_hint").orEmpty().takeIf { it.isNotBlank() }?.let {
                        Text(it, color = C.sub, fontSize = 11.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = { showForm = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = C.brand)
                    ) { Text("联系客服") }
                }
            }

            // FAQ
            val faq = meta?.optJSONArray("faq")
            // The FAQ card appears only when meta carries a non-empty faq array.
            if (faq != null && faq.length() > 0) {
                Spacer(Modifier.height(12.dp))
                Box(Modifier.padding(horizontal = 16.dp)) {
                    CardBox(padding = 16) {
                        Text("常见问题", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        for (i in 0 until faq.length()) {
                            // Non-object entries are skipped; each entry may use either q/a or
                            // title/answer keys, and the first non-blank one wins.
                            val f = faq.optJSONObject(i) ?: continue
                            Column(Modifier.padding(vertical = 4.dp)) {
                                Text(
                                    f.optString("q").ifBlank { f.optString("title") },
                                    color = C.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Medium
                                )
                                Text(
                                    f.optString("a").ifBlank { f.optString("answer") },
                                    color = C.sub, fontSize = 11.5.sp, lineHeight = 18.sp,
                                    modifier = Modifier.padding(top = 3.dp)
                                )
                            }
                        }
                    }
                }
            }

            // 反馈工单列表
            Spacer(Modifier.height(12.dp))
            Box(Modifier.padding(horizontal = 16.dp)) {
                CardBox(padding = 16) {
                    Text("我的反馈", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    if (items.isEmpty()) {
                        Text("还没有提交过反馈", color = C.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    } else {
                        // Only the first ten tickets are rendered, in the order the server
                        // returned them.
                        items.take(10).forEach { t ->
                            Column(
                                Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(10.dp))
                                    .background(C.brandSoft).padding(12.dp)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Pill(t.optString("category").ifBlank { "其他" })
                                    Spacer(Modifier.size(8.dp))
                                    // take(10) keeps the first ten characters of created_at, which
                                    // for an ISO-style timestamp is the date part.
                                    Text(t.optString("created_at").take(10), color = C.sub, fontSize = 10.5.sp)
                                }
                                // The ticket text comes from content, else from text; the row is
                                // dropped when both are blank.
                                t.optString("content").ifBlank { t.optString("text") }.takeIf { it.isNotBlank() }?.let {
                                    Text(it, color = C.ink, fontSize = 12.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 6.dp))
                                }
                                // An empty string from staffReplyText means no staff reply, so the
                                // reply row is omitted.
                                staffReplyText(t).takeIf { it.isNotBlank() }?.let {
                                    Text("客服回复：$it", color = C.brand, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp))
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // 提交反馈表单
    if (showForm) {
        // These remembered values live inside the if, so closing the dialog discards them;
        // reopening starts with empty fields and the first category taken from meta at that
        // moment.
        var category by remember { mutableStateOf(categoriesOf(meta).firstOrNull() ?: "其他") }
        var content by remember { mutableStateOf("") }
        var contact by remember { mutableStateOf("") }
        var err by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showForm = false },
            confirmButton = {
                TextButton(
                    enabled = !busy && content.trim().length >= 5,
                    onClick = {
                        err = ""; busy = true
                        val body = JSONObject().put("category", category)
                            .put("content", content.trim()).put("contact", contact.trim())
                        apiPostStrict(vm, "/api/feedback", body, { _ ->
                            busy = false; showForm = false; vm.toast("已提交，客服会尽快回复")
                            // Incrementing refresh re-runs the LaunchedEffect, reloading meta, the
                            // unread count and the ticket list.
                            refresh++
                        }, {
                            busy = false; err = it
                        })
                    }
                ) { Text(if (busy) "提交中" else "提交", fontSize = 14.sp) }
            },
            dismissButton = { TextButton(onClick = { showForm = false }) { Text("取消") } },
            title = { Text("我要反馈") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    Text("问题类型", color = C.sub, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                        // chunked(2) lays the categories out two per row, so five categories give
                        // rows of 2, 2 and 1.
                        categoriesOf(meta).chunked(2).forEach { row ->
                            Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top) {
                                row.forEach { cat ->
                                    Box(Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                                        .background(if (category == cat) C.brand else C.brandSoft)
                                        .clickable { category = cat }.padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                                        // The selected chip gets the brand fill with white text,
                                        // and the others get the soft fill with ink text.
                                        Text(cat, color = if (category == cat) Color.White else C.ink, fontSize = 12.sp)
                                    }
                                }
                                // On an odd last row, a weighted spacer fills the empty half so
                                // the single chip keeps half width and lines up with the chips
                                // above.
                                if (row.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Input is truncated to 500 characters as it is typed, so content never
                    // exceeds that length; contact is capped the same way at 60.
                    OutlinedTextField(
                        value = content, onValueChange = { content = it.take(500) },
                        label = { Text("问题描述（5字以上）") }, modifier = Modifier.fillMaxWidth().height(110.dp)
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = contact, onValueChange = { contact = it.take(60) },
                        label = { Text("联系方式（可选）") }, modifier = Modifier.fillMaxWidth(), singleLine = true
                    )
                    // err appears only after a failed submit and is cleared when the next submit
                    // starts.
                    if (err.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(err, color = C.danger, fontSize = 11.5.sp)
                    }
                }
            }
        )
    }
}

/**
 * Null meta or a missing "categories" array gives the four built-in defaults. Otherwise each
 * non-blank string entry is added as is, and an object entry gives its label or name. For example,
 * ["A", "", {"name": "B"}] yields ["A", "B"].
 */
private fun categoriesOf(meta: JSONObject?): List<String> {
    val arr = meta?.optJSONArray("categories") ?: return listOf("账号问题", "功能建议", "举报投诉", "其他")
    val out = mutableListOf<String>()
    for (i in 0 until arr.length()) {
        val s = if (arr.opt(i) is JSONObject) "" else arr.optString(i)
        if (s.isNotBlank()) out.add(s) else arr.optJSONObject(i)?.let {
            val label = it.optString("label").ifBlank { it.optString("name") }
            if (label.isNotBlank()) out.add(label)
        }
    }
    // If the array is present but yields no labels, the result collapses to the single fallback,
    // so the form always has a selectable category.
    return out.ifEmpty { listOf("其他") }
}

/**
 * A non-blank, non-null top-level "reply" wins. Otherwise the replies array is scanned from last
 * to first, and the first staff entry with non-blank content is returned, which makes it the
 * latest staff reply. The result is empty when nothing qualifies.
 */
private fun staffReplyText(ticket: JSONObject): String {
    ticket.optString("reply").takeIf { it.isNotBlank() && !ticket.isNull("reply") }?.let { return it }
    val replies = ticket.optJSONArray("replies") ?: return ""
    for (i in replies.length() - 1 downTo 0) {
        val reply = replies.optJSONObject(i) ?: continue
        // from_staff counts either as boolean true or as the number 1. For example, replies [staff
        // "ok", user "thanks"] scanned backward skips the user entry and returns "ok".
        val fromStaff = reply.optBoolean("from_staff") || reply.optInt("from_staff") == 1
        val text = reply.optString("content")
        if (fromStaff && text.isNotBlank()) return text
    }
    return ""
}
