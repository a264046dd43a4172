/*
 * Shows the user's invite page: it fetches the invite summary once from /api/invite/mine, keeps
 * the JSON in remembered state, and on recomposition switches from a loading line to the full
 * content. The content is the invite code with two clipboard buttons, three counters, and a list
 * of invite records. Both buttons write to the system clipboard and set one shared flag that
 * changes the first button's label. A failed fetch only fills the error line, and data stays null.
 */
package com.ralnoza.qiyu.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import org.json.JSONObject

/* ================================================================== */
/*  InviteScreen — 邀请好友（码 / 复制邀请文案 / 记录）                */
/* ================================================================== */

@Composable
fun InviteScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The context is captured during composition so the click handlers can fetch the clipboard
    // service later.
    val ctx = LocalContext.current
    // Null means nothing has loaded yet. It also stays null after a failure, so the loading text
    // keeps showing under the error.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // An empty string means there is no error, so there is nothing to show.
    var err by remember { mutableStateOf("") }
    // Either copy button sets this flag, and nothing resets it. Copying the invite message
    // therefore also switches the first button to "已复制".
    var copied by remember { mutableStateOf(false) }

    // The Unit key runs the fetch once per entry into composition. Leaving the screen and coming
    // back fetches again.
    LaunchedEffect(Unit) {
        // If the response is not a JSONObject, the cast throws. The catch handles that like a
        // network failure and shows the exception message, or the fallback when there is none.
        try { data = Http.getJson("/api/invite/mine") as JSONObject }
        catch (e: Exception) { err = e.message ?: "加载失败" }
    }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("邀请好友", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)) {
            ErrLine(err)
            // The loading line is shown whenever data is null, including after a failed load.
            if (data == null) Text("加载中…", Modifier.padding(vertical = 16.dp), color = C.sub, fontSize = 12.sp)
            else {
                // optString gives an empty string when "code" is missing, so the big code text can
                // render blank.
                var code = data?.optString("code") ?: ""

                CardBox(null, 18) {
                    Text("我的邀请码", color = C.sub, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(code, color = C.brand, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GhostBtn(if (copied) "已复制" else "复制邀请码", true) {
                            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // The code is read from data again here rather than from the local
                            // value above; both come from the same field.
                            cb.setPrimaryClip(ClipData.newPlainText("qiyu_invite", data?.optString("code") ?: ""))
                            copied = true
                        }
                        GhostBtn("复制邀请文案", true) {
                            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            var c = data?.optString("code") ?: ""
                            // The code is placed in the middle of the message. With an empty code,
                            // the sentence keeps an empty gap where the code would be.
                            var text = "我在 Qiyu，一起认真认识一个人。注册时填我的邀请码 $c，双方都能拿积分。"
                            cb.setPrimaryClip(ClipData.newPlainText("qiyu_invite", text))
                            copied = true
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                CardBox(null, 16) {
                    Row {
                        Column(Modifier.weight(1f)) {
                            // optInt returns 0 for a missing key or a value that can't be read as
                            // a number, so each counter shows "0" in that case.
                            val s1: Int = data?.optInt("invited") ?: 0
                            var c1: Int = s1
                            Text(c1.toString(), color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text("已邀请", color = C.sub, fontSize = 12.sp)
                        }
                        Column(Modifier.weight(1f)) {
                            val s2: Int = data?.optInt("rewarded") ?: 0
                            var c1: Int = s2
                            Text(c1.toString(), color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text("已奖励", color = C.sub, fontSize = 12.sp)
                        }
                        Column(Modifier.weight(1f)) {
                            // The type here is nullable, but data is non-null in this branch, so
                            // the text is always a number and never "null".
                            val s3: Int? = data?.optInt("points_earned")
                            var c1: Int? = s3
                            Text(c1.toString(), color = C.brand, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text("获得积分", color = C.sub, fontSize = 12.sp)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                Text("邀请记录", color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // Records are read by index. Entries that are not JSON objects are skipped through
                // continue below.
                val items = arr(data, "items")
                // An empty list shows a placeholder card instead of the records card.
                if (items.length() == 0) EmptyBox("还没有邀请记录", "好友完善资料后奖励会自动到账")
                else {
                    CardBox(null, 14) {
                        for (i in 0 until items.length()) {
                            val c2 = items.optJSONObject(i) ?: continue
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                Column(Modifier.weight(1f)) {
                                    var name = c2.optString("nickname")
                                    // A missing or blank nickname falls back to a generic friend
                                    // label.
                                    if (name.isBlank()) name = "好友"
                                    Text(name, color = C.ink, fontSize = 13.sp)
                                    // The city is appended only when it is not blank. For example,
                                    // when "3天前" and city "上海" give "3天前 · 上海", and a blank city
                                    // leaves just "3天前".
                                    var d = c2.optString("when") + (if (c2.optString("city").isNotBlank()) " · ${c2.optString("city")}" else "")
                                    Text(d, color = C.sub, fontSize = 11.sp)
                                }
                                // Only the exact status "rewarded" shows points; any other or
                                // missing status shows the pending label. For example, points 50
                                // renders "+50" in the brand colour.
                                var rewarded = c2.optString("status") == "rewarded"
                                var res = if (rewarded) "+${c2.optInt("points")}" else "待完善"
                                var resColor = if (rewarded) C.brand else C.sub
                                Text(res, color = resColor, fontSize = 13.sp)
                            }
                        }
                    }
                }
                // This spacer keeps the last card clear of the bottom edge when the page is
                // scrolled to the end.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
