/*
 * Builds the feedback screen, which loads feedback metadata and the user's past feedback through
 * loadFeedback and lets them submit a new issue. One suspend load() fills meta, mine and the
 * default category. It runs once on entry and again after each successful submit. Form fields, the
 * busy flag and the ok/err messages are local remembered state read by the composable tree below.
 * The reply dialog appears whenever replyTo holds a feedback row and closes when replyTo is
 * cleared. It receives the same shared states, including meta, mine, cat and err.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 反馈页：提交问题 + 邮件通道 + 我的反馈 + 追加说明 + 常见问题。
 */
@Composable
fun FeedbackScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Scope tied to this composable, so submit coroutines are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Holds the whole server response; the categories, email and faq sections all read from it, so
    // they stay empty until load succeeds.
    val meta = remember { mutableStateOf<JSONObject?>(null) }
    val mine = remember { mutableStateOf(JSONArray()) }
    val err = remember { mutableStateOf("") }
    val ok = remember { mutableStateOf("") }
    // True only while a submit request is in flight; the submit button's label and enabled
    // argument both follow it.
    val busy = remember { mutableStateOf(false) }

    // 提交表单
    val cat = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }

    // 追加说明 dialog
    val replyTo = remember { mutableStateOf<JSONObject?>(null) }
    // Draft text for the reply dialog, capped at 500 characters like the main content field.
    val replyText = remember { mutableStateOf("") }

    // Reloads everything from the server. On failure it sets err and leaves the earlier meta and
    // mine values as they were.
    suspend fun load() {
        loadFeedback(meta, mine, cat, err)
        val mj = meta.value
        // 默认分类：取第一个非空分类
        if (cat.value.isBlank()) {
            // Only runs while no category is chosen, so reloading after a submit never overrides
            // the user's pick.
            val arr = mj?.optJSONArray("categories")
            var first = ""
            if (arr != null && arr.length() > 0) {
                for (i in 0 until arr.length()) {
                    val v = arr.optString(i)
                    // Example: categories ["", "A", "B"] skips the blank entry and selects "A".
                    if (v.isNotBlank()) { first = v; break }
                }
            }
            // If every category is blank or the array is missing, cat stays "" and the request is
            // sent with an empty category.
            cat.value = first
        }
    }

    // Keyed on Unit, so the initial load runs once per entry to the screen, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(C.Bg)) {
        SubPageHeader("客服与反馈", onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            ErrLine(err.value)
            if (ok.value.isNotBlank()) {
                Text(ok.value, Modifier.padding(vertical = 6.dp), color = C.Good, fontSize = 12.sp)
            }

            // === 提交问题卡 ===
            CardBox(pad = 14) {
                Text("提交问题", color = C.Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                val catsArr = arr(meta.value, "categories")  // array → 安全解析
                Text("问题类型", color = C.Sub, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Each non-blank category renders as a radio-style row; tapping anywhere on the
                // row selects it.
                for (i in 0 until catsArr.length()) {
                    val c = catsArr.optString(i)
                    if (c.isBlank()) continue
                    val selected = cat.value == c
                    Row(
                        Modifier.fillMaxWidth().clickable { cat.value = c }.padding(vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(if (selected) "●" else "○", color = if (selected) C.Brand else C.Sub, fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(c, color = if (cat.value == c) C.Ink else C.Sub, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Input is capped by rejecting any edit longer than 500 characters. A paste that
                // would reach 501 is dropped whole, not truncated.
                OutlinedTextField(
                    value = content.value,
                    onValueChange = { if (it.length <= 500) content.value = it },
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    label = { Text("请输入你的建议或遇到的问题") },
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = contact.value,
                    onValueChange = { if (it.length <= 60) contact.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("联系方式（选填）") },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // The second argument is !busy, so the button follows the same flag that blocks
                // double submission.
                PrimaryBtn(if (busy.value) "提交中…" else "提交给客服", !busy.value) {
                    // Old messages are cleared first, so a stale success or error does not stay
                    // next to the new attempt.
                    busy.value = true; err.value = ""; ok.value = ""
                    scope.launch {
                        val lj = JSONObject()
                            .put("category", cat.value)
                            .put("content", content.value)
                            .put("contact", contact.value)
                        val r = vm.submitFeedback(lj)
                        // busy is reset on both paths before returning; otherwise the button would
                        // stay locked.
                        if (!r.ok) { busy.value = false; err.value = r.err ?: "提交失败"; return@launch }
                        busy.value = false; ok.value = "提交成功，客服会尽快处理"
                        // Content and contact are cleared but the category is kept, so a follow-up
                        // issue uses the same type.
                        content.value = ""; contact.value = ""
                        // Refetches so the new item appears under "my feedback"; a failed refetch
                        // replaces the success message area's neighbour err with the load error.
                        load()
                    }
                }
            }

            // === 客服邮箱卡 ===
            val email = jstr(meta.value, "email")
            // The email card is shown only when the response carries a non-blank "email".
            if (email.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                CardBox {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(MIcon.mail, null, tint = C.Info, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("客服邮箱", color = C.Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(4.dp))
                            Text("$email  | 标题请写清问题类型，附截图更便于核对。", color = C.Sub, fontSize = 12.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("我的反馈", color = C.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // An empty list covers both a missing "mine" field and a user with no submissions.
            if (mine.value.length() == 0) {
                EmptyBox("还没有提交过反馈", null)
            } else {
                for (i in 0 until mine.value.length()) {
                    // Entries that are not JSON objects are skipped silently.
                    val row = mine.value.optJSONObject(i) ?: continue
                    CardBox(Modifier.fillMaxWidth().padding(bottom = 8.dp), pad = 14) {
                        // The item content receives replyTo and replyText, which are the states
                        // that control the reply dialog.
                        with(FeedbackColumnContent(row, replyTo, replyText)) { invoke() }
                    }
                }
            }

            // === 常见问题 ===
            val faq = meta.value?.optJSONArray("faq")
            if (faq != null && faq.length() > 0) {
                Spacer(Modifier.height(12.dp))
                Text("常见问题", color = C.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                CardBox(pad = 14) {
                    for (i in 0 until faq.length()) {
                        // FAQ entries may be plain strings or objects. Example:
                        // {"title":"T","answer":"X"} gives q="T", a="X", while "Q?" gives q="Q?"
                        // with no answer.
                        val f = faq.opt(i)  // 兼容字符串或对象
                        val q: String
                        val a: String
                        if (f is JSONObject) {
                            q = f.optString("q").ifBlank { f.optString("title") }
                            a = f.optString("a").ifBlank { f.optString("answer") }
                        } else {
                            q = f?.toString() ?: ""
                            a = ""
                        }
                        // Entries without a question are dropped entirely, even when an answer is
                        // present.
                        if (q.isBlank()) continue
                        Text(q, color = C.Ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        if (a.isNotBlank()) {
                            Spacer(Modifier.height(3.dp))
                            InfoLine(a)
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
            // Bottom spacing so the last FAQ item can scroll clear of the screen edge.
            Spacer(Modifier.height(28.dp))
        }
    }

    // 追加说明 dialog
    replyTo.value?.let { fb ->
        AlertDialog(
            onDismissRequest = { replyTo.value = null },
            confirmButton = {
                FeedbackScreenReplyButton(fb, scope, replyText, replyTo, ok, meta, mine, cat, err)
            },
            dismissButton = { TextButton(onClick = { replyTo.value = null }) { Text("取消") } },
            title = { Text("追加说明") },
            text = {
                OutlinedTextField(
                    value = replyText.value,
                    onValueChange = { if (it.length <= 500) replyText.value = it },
                    modifier = Modifier.fillMaxWidth().height(110.dp),
                    label = { Text("补充说明") },
                )
            },
        )
    }
}
