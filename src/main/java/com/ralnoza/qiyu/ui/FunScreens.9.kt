/*
 * Shows the day's gift ranking as a Compose screen. RankScreen fetches the ranking JSON once when
 * it enters composition and keeps the result and any error text in remembered state. It renders
 * from that state: a loading line until data arrives, then a card with the current user's received
 * points, item count and day, then one card per ranked entry or an empty notice. onBack is handed
 * to the header.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.model.avatarUrl
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

import org.json.JSONObject

// ===== 今日礼物榜 =====
@Composable
fun RankScreen(vm: AppViewModel, onBack: () -> Unit) {
    var data by remember { mutableStateOf<JSONObject?>(null) }; var err by remember { mutableStateOf("") }
    // The Unit key runs this request only once per entry into composition, not on every
    // recomposition. A failure stores the exception message, or a fixed fallback when the message
    // is null, and leaves data null.
    LaunchedEffect(Unit) { try { data = Http.getJson("/api/daily/rank") } catch (e: Exception) { err = e.message ?: "加载失败" } }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("今日礼物榜", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrLine(err)
            val list = data.arr("list")
            // A failed request also leaves data null, so the loading line stays shown under the
            // error line.
            if (data == null) LoadingLine() else {
                CardBox(Modifier, 16) {
                    val mine = data.obj("mine")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A missing "mine" object falls back to zeros, giving "0 积分 · 0 件".
                        Column(Modifier.weight(1f)) { Text("我的今日收礼", color = C.sub, fontSize = 13.sp); Spacer(Modifier.height(4.dp)); Text("${mine?.optInt("points") ?: 0} 积分 · ${mine?.optInt("count") ?: 0} 件", color = C.brand, fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
                        Text(data?.optString("day").orEmpty(), color = C.sub, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
                if (list.length() == 0) EmptyBox("今天还没有人收到礼物", "去动态里给喜欢的人送一份吧")
                else for (i in 0 until list.length()) {
                    // Entries that are not objects, or that lack a "user" object, are skipped, so
                    // fewer cards than list.length() can appear.
                    val it = list.optJSONObject(i) ?: continue
                    val u = it.obj("user") ?: continue
                    CardBox(Modifier.fillMaxWidth().padding(bottom = 8.dp), 12) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The rank comes from the entry's "rank" field, not the loop index.
                            // Ranks up to 3 use the brand colour, and a missing rank reads as 0,
                            // which also gets it.
                            Text(it.optInt("rank").toString(), Modifier.width(26.dp), color = if (it.optInt("rank") <= 3) C.brand else C.sub, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            Avatar(avatarUrl(u.optString("avatar")), size = 40)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(u.optString("nickname"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = C.ink)
                                // Age is passed only when positive; otherwise an empty string goes
                                // in its place beside the city.
                                MetaRow(if (u.optInt("age") > 0) "${u.optInt("age")} 岁" else "", u.optString("city"))
                            }
                            Column(horizontalAlignment = Alignment.End) { Text(it.optInt("points").toString(), color = C.brand, fontWeight = FontWeight.SemiBold, fontSize = 15.sp); Text("${it.optInt("count")} 件", color = C.sub, fontSize = 11.sp) }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                CardBox { }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
