/*
 * Shows a real-name verification page whose content depends on a status object loaded from the
 * server. A LaunchedEffect keyed on a refresh counter loads the meta JSON into local state. On
 * every recomposition, status, status_text, enabled and rules are read from that JSON to decide
 * which status details and whether the application form appear. Submitting posts the trimmed name,
 * ID number and consent flag. On success the counter is bumped, which reruns the fetch and lets
 * the new status replace the form. A failed post shows its message inline under the form.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.apiGet
import com.ralnoza.qiyu.vm.apiPostStrict
import org.json.JSONObject

/**
 * 实名认证页 · 状态驱动：
 *   GET  /api/realname/meta   -> { status: none/pending/approved/rejected, reject_note, real_name, rules }
 *   POST /api/realname/apply  -> { real_name, id_no, agree }
 */
@Composable
fun RealnameScreen(vm: AppViewModel, onBack: () -> Unit) {
    // meta stays null until the first fetch answers, and that null is what makes the status card
    // show the loading text.
    var meta by remember { mutableStateOf<JSONObject?>(null) }
    var realName by remember { mutableStateOf("") }
    var idNo by remember { mutableStateOf("") }
    var agree by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    // refresh only acts as a trigger: changing its value restarts the LaunchedEffect below, so
    // incrementing it after a submit reloads the status.
    var refresh by remember { mutableStateOf(0) }

    // Keyed on refresh, this runs on first composition and again each time refresh changes.
    LaunchedEffect(refresh) {
        apiGet(vm, "/api/realname/meta") { j ->
            meta = j
            // A server name prefills the field only when it is non-blank, so an empty real_name
            // leaves whatever the user typed in place.
            if (j.optString("real_name").isNotBlank()) realName = j.optString("real_name")
        }
    }

    // A missing meta yields an empty status, which the form check below treats like none.
    val status = meta?.optString("status") ?: ""
    val statusText = meta?.optString("status_text") ?: ""
    // enabled falls back to true both while meta is null and when the key is absent, so only an
    // explicit false closes the channel.
    val enabled = meta?.optBoolean("enabled", true) ?: true
    // The form shows for none, rejected or an empty status, which includes the time before meta
    // arrives. For pending, approved or any other value, only the status card is shown.
    val showForm = status == "none" || status == "rejected" || status.isEmpty()

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("实名认证", onBack)

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(12.dp))

            // 顶部说明卡
            InsetCard {
                Text("秘钥为不可篡改字符串，请妥善保存并保持私钥安全。领取秘钥会进行实名认证，请提供真实姓名和身份证号码；仅用于身份核验，不做其他用途。",
                    color = Color(0xFFC08A00), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                listOf(
                    "自 2026 年 5 月 1 日起，所有领取实名红包及参与实名支付渠道转账的客户必须进行实名认证。",
                    "本通道用于合法转账或实名支付用途。",
                    "凡利用本通道从事赌博、洗钱、诈骗、高风险套现或其他违法违规用途，平台有权冻结、终止服务并上报监管机构。",
                ).forEach { line ->
                    Text("• $line",
                        color = C.danger, fontSize = 11.sp, lineHeight = 17.sp)
                }
            }

            Spacer(Modifier.height(12.dp))

            // 当前状态卡
            InsetCard {
                if (meta == null) {
                    Text("正在读取认证信息…", color = C.sub, fontSize = 12.5.sp)
                } else {
                    // A blank status_text falls back to the fixed unverified label. For example,
                    // meta with status none and no status_text still shows a readable state.
                    Text("当前状态：" + statusText.ifBlank { "未认证" },
                        color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    if (status == "approved") {
                        // The masked ID number appears only for approved, and only when the server
                        // sent a non-blank mask.
                        val idNoMask = meta?.optString("id_no_mask")
                        if (!idNoMask.isNullOrBlank()) Text("证件号 " + idNoMask,
                            color = C.sub, fontSize = 12.sp,
                            modifier = Modifier.padding(top = 6.dp))
                    }
                    if (status == "rejected") {
                        // The rejection reason is shown only for rejected and only when
                        // reject_note is non-blank, so the user knows what to correct before
                        // resubmitting.
                        val rejectNote = meta?.optString("reject_note")
                        if (!rejectNote.isNullOrBlank()) Text("驳回原因：" + rejectNote,
                            color = C.danger, fontSize = 12.sp,
                            modifier = Modifier.padding(top = 6.dp))
                    }
                    if (status == "pending") Text("资料已提交，我们会在 1 个工作日内完成审核。",
                        color = C.sub, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }

            if (showForm) {
                Spacer(Modifier.height(12.dp))
                InsetCard {
                    // When enabled is false, the inputs and button are replaced by a notice, so no
                    // application can be sent from this page.
                    if (!enabled) {
                        Text("实名通道当前关闭，请稍后再试", color = C.sub, fontSize = 12.5.sp)
                    } else {
                        // Input is cut to 20 characters, so pasting a longer string keeps only its
                        // first 20.
                        OutlinedTextField(realName, onValueChange = { realName = it.take(20) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("真实姓名") }, singleLine = true)
                        Spacer(Modifier.height(10.dp))
                        // Letters are uppercased and the length is capped at 18. For example,
                        // typing 19 characters keeps the first 18.
                        OutlinedTextField(idNo, onValueChange = { idNo = it.uppercase().take(18) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("身份证号") }, singleLine = true)
                        Spacer(Modifier.height(10.dp))
                        ToggleRow("我已阅读并同意《实名认证说明》",
                            "信息仅用于身份核验，不做其他用途", agree) { agree = !agree }
                        // 规则片段
                        val rules = meta?.optJSONArray("rules")
                        // Server-supplied rule lines are drawn only when the array exists and has
                        // entries, one text line per element.
                        if (rules != null && rules.length() > 0) {
                            Spacer(Modifier.height(6.dp))
                            for (i in 0 until rules.length()) {
                                Text("· " + rules.optString(i),
                                    color = C.sub, fontSize = 11.sp, lineHeight = 17.sp)
                            }
                        }
                        if (err.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text(err, color = C.danger, fontSize = 11.5.sp)
                        }
                        Spacer(Modifier.height(14.dp))
                        // The button stays enabled only while no request is in flight, both fields
                        // are non-blank and consent is ticked. Checking submitting here also
                        // blocks double taps.
                        val canSubmit = !submitting && realName.isNotBlank() &&
                            idNo.isNotBlank() && agree
                        // err is cleared and submitting set before the call. Both callbacks reset
                        // submitting, so the button comes back after either outcome.
                        Button(onClick = {
                            err = ""; submitting = true
                            val body = JSONObject()
                                .put("real_name", realName.trim())
                                .put("id_no", idNo.trim())
                                .put("agree", agree)
                            apiPostStrict(vm, "/api/realname/apply", body, { _ ->
                                submitting = false
                                vm.toast("已提交，等待审核")
                                // Bumping refresh refetches meta, so the status card and form
                                // visibility follow the server's new status.
                                refresh++
                            }, { e -> submitting = false; err = e })
                        }, modifier = Modifier.fillMaxWidth(),
                            enabled = canSubmit,
                            colors = ButtonDefaults.buttonColors(containerColor = C.brand)) {
                            Text(if (submitting) "提交中…" else "提交认证", fontSize = 14.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// 带水平边距的卡片容器
@Composable
private fun InsetCard(content: @Composable ColumnScope.() -> Unit) {
    // Every card on this page goes through here, so all cards share the same 16dp horizontal inset
    // around CardBox.
    Box(Modifier.padding(horizontal = 16.dp)) {
        CardBox(Modifier, 16, content = content)
    }
}
