/*
 * Shows another user's profile page and loads everything for it with one GET of /api/users/{uid},
 * which fills the profile card and the post list held in remembered state. The buttons send like,
 * compatibility, block and report requests through the view model's apiGet and apiPost helpers,
 * and their callbacks update local flags that open dialogs or show toasts. The compatibility
 * report route takes over the whole screen while showCompatRoute is true. Each post's media list
 * is split into at most one video placeholder and up to three image tiles, and tapping the video
 * hands its URL to MediaOpener.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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

import com.ralnoza.qiyu.model.DiscoverCard
import com.ralnoza.qiyu.model.toLiker
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.apiGet
import com.ralnoza.qiyu.vm.apiPost

import org.json.JSONObject

/**
 * 个人主页：头像/昵称（含已实名标识）+ 文本简介 + 操作按钮（喜欢 TA/合契度/
 * 合契度报告/举报/拉黑）+ TA 的动态列表（视频动态渲染为占位卡片 + 「点击播放」，
 * 点击交由 MediaOpener 打开）。
 */
@Composable
fun UserProfileScreen(vm: AppViewModel, uid: Int, titleFallback: String, onBack: () -> Unit) {
    // The profile parsed by toLiker; it stays null until the first response arrives, so every read
    // below falls back to titleFallback, empty strings or defaults.
    var card by remember { mutableStateOf<DiscoverCard?>(null) }
    var posts by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var compat by remember { mutableStateOf<JSONObject?>(null) }
    var showCompat by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    // When true, the whole screen is replaced by CompatReportRoute instead of drawing a dialog on
    // top.
    var showCompatRoute by remember { mutableStateOf(false) }
    // 与 uid 一起作为重新拉取资料的 key
    var refreshKey by remember { mutableStateOf(0) }

    // The return comes before LaunchedEffect, so the effect leaves composition while the report
    // route is shown. When the route closes, the effect enters composition again and the profile
    // is fetched once more.
    if (showCompatRoute) {
        CompatReportRoute(vm, uid, card?.user?.nickname ?: titleFallback) { showCompatRoute = false }
        return
    }

    // Keyed on uid and refreshKey. A change to either one cancels the running load and starts a
    // new one.
    LaunchedEffect(uid, refreshKey) {
        vm.apiGet("/api/users/$uid") { r ->
            r.optJSONObject("user")?.let { card = it.toLiker() }
            // A missing "posts" array gives an empty list, and entries that are not JSON objects
            // are skipped. The list is assigned once, after the loop, so only complete lists are
            // published.
            val arr = r.optJSONArray("posts")
            val list = mutableListOf<JSONObject>()
            if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
            posts = list
        }
    }

    val u = card?.user
    Column(Modifier.fillMaxSize().background(C.bg)) {
        // The header uses titleFallback when the nickname is null or blank.
        SubPageHeader(u?.nickname?.ifBlank { titleFallback } ?: titleFallback, onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // ── 资料卡 ──
            Spacer(Modifier.height(12.dp))
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(u?.avatarUrl ?: "", size = 64)
                Spacer(Modifier.size(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(u?.nickname ?: "Qiyu 用户", fontSize = 16.sp, fontWeight = FontWeight.Medium,
                            color = C.ink)
                        if (u?.verified == true) {
                            Spacer(Modifier.size(6.dp))
                            Pill("已实名")
                        }
                    }
                    // Age is shown only when it is positive. An age of 0 becomes an empty string,
                    // so only the city is passed as real text.
                    MetaRow(
                        u?.age?.takeIf { it > 0 }?.let { "$it 岁" } ?: "",
                        u?.city ?: "",
                    )
                    u?.bio?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = C.sub, fontSize = 12.sp, lineHeight = 18.sp,
                            modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }

            // ── 五大按钮（喜欢 TA / 合契度 / 合契度报告 / 举报 / 拉黑）──
            Spacer(Modifier.height(14.dp))
            Row(Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ActionBtn("喜欢 TA", primary = true) {
                    // The response's "mutual" flag picks the toast: true means both users like
                    // each other and chat is unlocked.
                    vm.apiPost("/api/discover/$uid/like") { r ->
                        vm.toast(if (r.optBoolean("mutual")) "互相喜欢，已解锁聊天" else "已表达喜欢")
                    }
                }
                ActionBtn("合契度") {
                    // The dialog flag is set only inside the success callback, so the dialog opens
                    // after compat holds the new response.
                    vm.apiGet("/api/users/$uid/compatibility") { r ->
                        compat = r.optJSONObject("compat"); showCompat = true
                    }
                }
                ActionBtn("合契度报告") { showCompatRoute = true }
                ActionBtn("举报") { showReport = true }
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ActionBtn("拉黑 TA") {
                    // 拉黑成功后直接返回上一页
                    vm.apiPost("/api/users/$uid/block") {
                        vm.toast("已拉黑，双方不再互相展示")
                        onBack()
                    }
                }
            }

            // ── TA 的动态 ──
            Spacer(Modifier.height(16.dp))
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("TA 的动态", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = C.ink)
                Spacer(Modifier.weight(1f))
                // Counts every post returned, including posts with no text or media.
                Text("${posts.size} 条", color = C.sub, fontSize = 11.5.sp)
            }
            if (posts.isEmpty()) {
                EmptyBox("暂无公开动态", "对方可能把动态设为仅自己可见")
            } else {
                posts.forEach { p ->
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) {
                        CardBox(padding = 14) {
                            val text = p.optString("text")
                            if (text.isNotBlank()) {
                                Text(text, color = C.ink, fontSize = 13.5.sp, lineHeight = 21.sp)
                            }
                            val imgs = mutableListOf<String>()
                            var videoUrl = ""
                            // Only the first video with a non-blank URL is kept, and any media
                            // whose type is not "video" is treated as an image. For media [video
                            // a, image b, video c], videoUrl is a and imgs is [b].
                            p.optJSONArray("media")?.let { m ->
                                for (i in 0 until m.length()) m.optJSONObject(i)?.let {
                                    val url = it.optString("url")
                                    if (url.isNotBlank()) {
                                        if (it.optString("type") == "video") {
                                            if (videoUrl.isBlank()) videoUrl = url
                                        } else imgs.add(url)
                                    }
                                }
                            }
                            // 视频：渲染为占位卡片 + 「点击播放」，点击交由 MediaOpener 打开
                            if (videoUrl.isNotBlank()) {
                                Spacer(Modifier.height(8.dp))
                                Box(
                                    Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(10.dp))
                                        .background(C.brandSoft)
                                        .clickable { MediaOpener.open(videoUrl) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("视频动态 · 点击播放", color = C.sub, fontSize = 12.sp)
                                }
                            }
                            if (imgs.isNotEmpty()) {
                                Spacer(Modifier.height(8.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // At most three tiles are drawn. With one or two images, fill
                                    // is true, so each tile stretches to its equal share of the
                                    // row. With three or more images, fill is false.
                                    imgs.take(3).forEach { src ->
                                        NetImage(src, Modifier.weight(1f, fill = imgs.size < 3)
                                            .aspectRatio(1f).clip(RoundedCornerShape(10.dp))
                                            .background(C.brandSoft))
                                    }
                                }
                            }
                            // When "when" is blank, the first ten characters of created_at are
                            // shown instead, which keeps the leading date part of an ISO-style
                            // timestamp.
                            Text(p.optString("when").ifBlank { p.optString("created_at").take(10) },
                                color = C.sub, fontSize = 10.5.sp,
                                modifier = Modifier.padding(top = 8.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showCompat) {
        // optInt returns 0 for a missing key, so once compat is non-null its score is used and
        // card.score is never reached. The label and summary map blank strings to null, so a blank
        // field in compat still falls back to the card's value.
        val score = compat?.optInt("score") ?: card?.score ?: 0
        val label = compat?.optString("label")?.ifBlank { null } ?: card?.label ?: ""
        val summary = compat?.optString("summary")?.ifBlank { null } ?: card?.summary ?: ""
        // Dismissing the dialog clears only showCompat. compat keeps the last response, so the
        // next tap replaces it.
        AlertDialog(
            onDismissRequest = { showCompat = false },
            confirmButton = { TextButton(onClick = { showCompat = false }) { Text("知道了") } },
            title = { Text("合契度") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("$score", fontSize = 28.sp, fontWeight = FontWeight.Medium, color = C.brand)
                        Text(" 分", fontSize = 12.sp, color = C.sub)
                        Spacer(Modifier.weight(1f))
                        if (label.isNotBlank()) Pill(label)
                    }
                    if (summary.isNotBlank()) {
                        Text(summary, fontSize = 12.5.sp, lineHeight = 19.sp, color = C.ink,
                            modifier = Modifier.padding(top = 10.dp))
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("结果根据双方公开资料与偏好计算，仅供参考，多聊几句更了解彼此。",
                        fontSize = 10.5.sp, lineHeight = 16.sp, color = C.sub)
                }
            }
        )
    }

    if (showReport) {
        // The dialog is closed before the request is sent, so the report is not held back by the
        // dialog. The chosen reason goes in the JSON body as "reason".
        ReportDialog("举报该用户", null, { reason ->
            showReport = false
            vm.apiPost("/api/users/$uid/report", JSONObject().put("reason", reason)) {
                vm.toast("已收到举报，我们会尽快处理")
            }
        }) { showReport = false }
    }
}

/**
 * A rounded, clickable label used for the profile's action buttons. primary switches it to the
 * filled brand background with white text, and otherwise it uses the soft brand background with
 * brand-colored text.
 */
@Composable
private fun ActionBtn(label: String, primary: Boolean = false, onClick: () -> Unit) {
    // Padding is applied after clickable, so the whole padded area responds to taps.
    Box(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(if (primary) C.brand else C.brandSoft)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(label, fontSize = 12.5.sp, color = if (primary) Color.White else C.brand)
    }
}
