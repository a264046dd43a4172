/*
 * Two Compose screens each fetch a JSON object from a server endpoint and draw their UI from it.
 * AvatarVerifyScreen loads "/api/avatar/meta" and turns it into status flags that decide which
 * buttons are shown and enabled. Picking an image hands the URI to uploadAvatarPhoto, together
 * with the uploading and photoUrl states. Submit and reset post to their endpoints and then bump the
 * refresh counter, which re-runs the load effect and redraws with the new status.
 * ProfileScoreScreen loads "/api/profile/score" and shows a progress bar, item rows that send
 * their action string to onAction, and tips.
 */
package com.ralnoza.qiyu.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.apiGet
import com.ralnoza.qiyu.vm.apiPost
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AvatarVerifyScreen(vm: AppViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first response arrives, so every value derived below falls back to its
    // default (empty status, false flags, zero limit) and the screen first renders as unverified.
    val meta = remember { mutableStateOf<JSONObject?>(null) }
    val uploading = remember { mutableStateOf(false) }
    // The image URL that is previewed and sent on submit; it is seeded from current_url on each
    // load and passed to uploadAvatarPhoto along with uploading.
    val photoUrl = remember { mutableStateOf("") }
    // Used only as the LaunchedEffect key: incrementing it cancels and restarts the effect, which
    // fetches the meta again.
    val refresh = remember { mutableStateOf(0) }

    // Runs once on first composition and again each time refresh changes value.
    LaunchedEffect(refresh.value) {
        vm.apiGet("/api/avatar/meta") { j ->
            meta.value = j
            // Every reload resets photoUrl to the server's current_url, so a URL that was set locally
            // but not yet submitted is replaced; optString yields "" when the key is absent.
            photoUrl.value = j.optString("current_url")
        }
    }

    val status = meta.value?.optString("status") ?: ""
    val verified = meta.value?.optBoolean("verified") ?: false
    val hasPhoto = meta.value?.optBoolean("has_photo") ?: false
    // optString gives "" for a missing note, which hides the rejection line below.
    val rejectNote = meta.value?.optString("reject_note") ?: ""
    val rules = meta.value?.optJSONArray("rules")
    val maxPerDay = meta.value?.optInt("max_per_day", 0) ?: 0
    // Reset is never offered while pending; otherwise it is offered when verified, rejected, or a
    // photo exists with a status other than "none". Example: status "none", hasPhoto true,
    // verified false gives false; status "rejected" gives true.
    val canReset = status != "pending" && (verified || status == "rejected" || (hasPhoto && status != "none"))

    // A cancelled pick delivers a null uri and nothing happens; uploading is set before the
    // coroutine starts, so the buttons gated on it disable right away.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            uploading.value = true
            scope.launch { uploadAvatarPhoto(vm, ctx, uri, uploading, photoUrl) }
        }
    }

    // verified is checked first, so a verified account shows the approved text whatever the status
    // string says.
    val statusText = when {
        verified -> "已通过真人认证"
        status == "pending" -> "审核中"
        status == "rejected" -> "认证未通过"
        else -> "未认证"
    }
    val desc = if (hasPhoto) "已上传头像照片" else "上传正脸清晰照片，通过率更高"

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("真实头像认证", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(12.dp))
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(72.dp).clip(RoundedCornerShape(36.dp)).background(C.brandSoft),
                    contentAlignment = Alignment.Center) {
                    // Falls back to the meta's current_url when photoUrl is blank; if both are blank,
                    // a placeholder label is shown instead of the avatar.
                    val avatarUrl = photoUrl.value.ifBlank { meta.value?.optString("current_url") ?: "" }
                    if (avatarUrl.isNotBlank()) Avatar(avatarUrl, 72) else Text("未上传", fontSize = 11.sp, color = C.sub)
                }
                Spacer(Modifier.size(12.dp))
                Column {
                    Text(statusText, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = C.ink)
                    Text(desc, fontSize = 11.5.sp, color = C.sub, modifier = Modifier.padding(top = 4.dp))
                    if (rejectNote.isNotBlank()) {
                        Text("驳回原因：$rejectNote", fontSize = 11.sp, color = C.danger)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Box(Modifier.padding(horizontal = 16.dp)) {
                CardBox(null, 16) {
                    // The large preview appears only once some image URL is known.
                    if (photoUrl.value.isNotBlank()) {
                        NetImage(photoUrl.value, Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)))
                        Spacer(Modifier.height(10.dp))
                    }
                    // Disabled while an upload is in flight, so a second pick cannot start a
                    // parallel upload into the same states.
                    Button(
                        onClick = {
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uploading.value,
                        colors = ButtonDefaults.buttonColors(containerColor = C.brandSoft),
                        content = { uploadButtonContent(uploading, photoUrl) }
                    )
                    Spacer(Modifier.height(8.dp))
                    // Posts agree=true with the current photoUrl; on success it toasts and bumps
                    // refresh to reload the status. It is enabled only with an image present, no
                    // upload running, and the account neither verified nor pending.
                    Button(
                        onClick = {
                            vm.apiPost("/api/avatar/apply",
                                JSONObject().put("agree", true).put("image_url", photoUrl.value)) {
                                vm.toast("已提交，等待审核")
                                refresh.value++
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = photoUrl.value.isNotBlank() && !uploading.value && !verified && status != "pending",
                        colors = ButtonDefaults.buttonColors(containerColor = C.brand),
                        content = { submitButtonContent(verified) }
                    )
                    // Shown only when canReset holds; on success it reloads this screen's meta and
                    // also calls vm.loadMe.
                    if (canReset) {
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = {
                                vm.apiPost("/api/avatar/reset") {
                                    vm.toast("已重置认证，可重新提交")
                                    refresh.value++
                                    vm.loadMe()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !uploading.value,
                            colors = ButtonDefaults.buttonColors(containerColor = C.brandSoft),
                            content = { resetButtonLabel() }
                        )
                        Text(
                            "重置后认证状态清空，需重新提交正脸照片审核",
                            fontSize = 10.5.sp, color = C.sub, modifier = Modifier.padding(top = 6.dp))
                    }
                    // optInt defaults to 0, so the daily-limit note is hidden unless the server
                    // sends a positive max_per_day.
                    if (maxPerDay > 0) {
                        Text("每天最多提交 $maxPerDay 次，请使用本人正脸照片",
                            fontSize = 10.5.sp, color = C.sub, modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
            // The requirements card is drawn only for a present, non-empty rules array, one bullet
            // line per entry.
            if (rules != null && rules.length() > 0) {
                Spacer(Modifier.height(12.dp))
                Box(Modifier.padding(horizontal = 16.dp)) {
                    CardBox(null, 16) {
                        Text("认证要求", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = C.ink)
                        Spacer(Modifier.height(6.dp))
                        for (i in 0 until rules.length()) {
                            Text("· ${rules.optString(i)}", fontSize = 11.5.sp,
                                color = C.sub, lineHeight = 18.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
fun ProfileScoreScreen(vm: AppViewModel, onBack: () -> Unit, onAction: (String) -> Unit = {}) {
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val refresh = remember { mutableStateOf(0) }
    // Fetches the score data keyed on refresh; the response replaces data whole.
    LaunchedEffect(refresh.value) { vm.apiGet("/api/profile/score") { data.value = it } }
    // Before data arrives, score is 0 and levelText is "", so the bar is empty and no level pill
    // is shown.
    val score = data.value?.optInt("score") ?: 0
    val levelText = data.value?.optString("level_text") ?: ""
    val items = data.value?.optJSONArray("items")
    val tips = data.value?.optJSONArray("tips")

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("资料完善度", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(12.dp))
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$score", fontSize = 34.sp, fontWeight = FontWeight.Medium, color = C.brand)
                Text(" / 100", fontSize = 13.sp, color = C.sub, modifier = Modifier.padding(top = 12.dp))
                Spacer(Modifier.weight(1f))
                if (levelText.isNotBlank()) Pill(levelText)
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.padding(horizontal = 16.dp)) {
                // Clamped to the 0..100 range before scaling, so out-of-range scores cannot
                // overflow the bar: 73 gives 0.73, 120 gives 1.0, -5 gives 0.
                LinearProgressIndicator(
                    progress = { score.coerceIn(0, 100) / 100f },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = C.brand,
                    trackColor = C.brandSoft)
            }
            Spacer(Modifier.height(14.dp))
            if (items != null) {
                for (i in 0 until items.length()) {
                    // Array entries that are not JSON objects are skipped rather than drawn as
                    // empty rows.
                    val item = items.optJSONObject(i) ?: continue
                    val done = item.optBoolean("done")
                    val got = item.optInt("got")
                    val full = item.optInt("full")
                    val action = item.optString("action")
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        CardBox(null, 14) {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth().clickable(enabled = !done) {
                                    onAction(action)
                                }) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.optString("label"), fontSize = 13.5.sp,
                                        fontWeight = FontWeight.Medium, color = C.ink)
                                    val tip = item.optString("tip")
                                    if (tip.isNotBlank()) Text(tip, fontSize = 11.sp,
                                        color = C.sub, modifier = Modifier.padding(top = 3.dp))
                                }
                                // Finished items show the done label; others show points earned
                                // over points available, e.g. got 5 and full 10 give "5/10".
                                Text(
                                    if (done) "已完成" else "$got/$full",
                                    fontSize = 12.sp,
                                    color = if (done) C.good else C.brand
                                )
                            }
                        }
                    }
                }
            }
            // Drawn only for a present, non-empty tips array, in the same bullet layout as the
            // avatar rules card.
            if (tips != null && tips.length() > 0) {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.padding(horizontal = 16.dp)) {
                    CardBox(null, 16) {
                        Text("小提示", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = C.ink)
                        Spacer(Modifier.height(6.dp))
                        for (i in 0 until tips.length()) {
                            Text("· ${tips.optString(i)}", fontSize = 11.5.sp,
                                color = C.sub, lineHeight = 18.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
