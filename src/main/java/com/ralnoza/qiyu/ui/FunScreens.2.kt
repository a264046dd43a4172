/*
 * Renders a profile screen that fetches the user's bazi record, shows a trait summary and a
 * five-part proportion chart when a detail object exists, and lists recommended matches. One
 * LaunchedEffect makes the requests and writes the results into remembered state, which the Column
 * below reads. The matches request runs only after the first response reports has_bazi. If either
 * request throws, the message goes to ErrLine and the screen renders whatever state was already
 * set.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.model.avatarUrl
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun BaziScreen(vm: AppViewModel, onBack: () -> Unit) {
    val bz = remember { mutableStateOf<JSONObject?>(null) }
    val mt = remember { mutableStateOf(JSONArray()) }
    val err = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    // Keyed on Unit, so this runs once while the screen stays in composition. The finally block
    // clears loading even on failure. If only the matches call fails, bz is already set, so the
    // profile cards still show, with an empty match list and the error text.
    LaunchedEffect(Unit) {
        try {
            val r = Http.getJson("/api/me/bazi"); bz.value = r
            // Without has_bazi the matches endpoint is never called and mt stays an empty array.
            if (r.optBoolean("has_bazi")) { val m = Http.getJson("/api/me/bazi/matches"); mt.value = m.arr("items") }
        } catch (e: Exception) { err.value = e.message ?: "加载失败" } finally { loading.value = false }
    }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("我的契合档案", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrLine(err.value)
            if (loading.value) { LoadingLine() } else {
                // d is null when the response is missing, has_bazi is false, or the detail lookup
                // yields nothing; each of these cases shows the placeholder card.
                val b = bz.value; val d = if (b != null && b.optBoolean("has_bazi")) b.obj("detail") else null
                if (d == null) {
                    // 尚无八字资料时的提示卡片
                    CardBox { BaziPlate() }
                    Spacer(Modifier.height(20.dp))
                } else {
                    CardBox(pad = 18) {
                        Text("性格画像", fontSize = 13.sp, color = C.sub)
                        Spacer(Modifier.height(10.dp))
                        InfoLine("主导特质：" + traitOf(d.optString("day_master_wx")))
                        Spacer(Modifier.height(6.dp))
                        // has_hour only switches the suffix: " / 时" is appended when it is true,
                        // otherwise a note that the time was not filled.
                        InfoLine("出生信息：年 / 月 / 日" + if (d.optBoolean("has_hour")) " / 时" else "（时间未填）")
                    }
                    // The whole distribution card is skipped when there is no wuxing object, while
                    // the trait card above it still shows.
                    val wx = d.obj("wuxing")
                    if (wx != null) {
                        Spacer(Modifier.height(12.dp))
                        CardBox(pad = 18) {
                            Text("特质分布", fontSize = 13.sp, color = C.sub)
                            Spacer(Modifier.height(10.dp))
                            val order = listOf("木" to "生长", "火" to "热情", "土" to "沉稳", "金" to "果断", "水" to "灵活")
                            // Keys that are missing read as 0.0, so the list always has five
                            // entries, aligned by index with order.
                            val counts = order.map { wx.optDouble(it.first, 0.0) }
                            // A zero sum falls back to 1.0, which avoids a 0/0 NaN, so every bar
                            // shows 0%. For counts 2, 3, 1, 0, 2 the total is 8, and 木 gets 0.25,
                            // shown as 25%.
                            val total = counts.sum().takeIf { it > 0 } ?: 1.0
                            order.forEachIndexed { i, (wxName, trait) ->
                                val v = counts[i] / total
                                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(trait, fontSize = 13.sp, color = C.ink, modifier = Modifier.width(46.dp))
                                    Spacer(Modifier.width(8.dp))
                                    Box(Modifier.weight(1f).height(8.dp).background(C.bg)) {
                                        // The clamp keeps the fill fraction within 0 to 1 when a
                                        // count is negative and the ratio falls outside that
                                        // range.
                                        Box(Modifier.fillMaxHeight().fillMaxWidth(v.toFloat().coerceIn(0f, 1f)).background(C.brand))
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    // toInt truncates, so the shown percentages can add up to less
                                    // than 100; three equal shares of 1/3 each show 33%.
                                    Text("${(v * 100).toInt()}%", fontSize = 12.sp, color = C.sub, modifier = Modifier.width(40.dp))
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    Text("相处搭配推荐", fontSize = 15.sp, color = C.ink, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    // This empty state also covers the cases where the matches call was skipped or
                    // failed.
                    if (mt.value.length() == 0) {
                        EmptyBox("暂时没有搭配对象", "等更多朋友完善资料后会出现推荐")
                    } else {
                        for (i in 0 until mt.value.length()) {
                            // Entries that are not JSON objects are skipped, so the number of
                            // cards can be lower than the array length.
                            val g = mt.value.optJSONObject(i) ?: continue
                            CardBox(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), pad = 14) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Avatar(avatarUrl(g.optString("avatar")), 46)
                                    Spacer(Modifier.width(12.dp))
                                    Column(Modifier.weight(1f)) {
                                        // 名字 + 契合分，下方为年龄、城市、特质和相处备注
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(g.optString("nickname"), fontSize = 15.sp, color = C.ink, fontWeight = FontWeight.SemiBold)
                                            Spacer(Modifier.size(6.dp))
                                            Pill("契合 " + g.optInt("score"), C.brand, C.brandSoft)
                                        }
                                        val topWx = g.optString("top_wx")
                                        MetaRow(
                                            g.optInt("age").takeIf { it > 0 }?.let { "$it 岁" } ?: "",
                                            g.optString("city"),
                                            if (topWx.isNotBlank()) traitOf(topWx) else "",
                                        )
                                        // wx_good picks both the note text here and its color
                                        // below, so the two checks must stay in agreement.
                                        val note = if (g.optBoolean("wx_good")) "性格互补，相处节奏接近，比较省力。" else "节奏不同，多沟通几次会更顺。"
                                        Text(
                                            note,
                                            fontSize = 12.sp,
                                            color = if (g.optBoolean("wx_good")) C.good else C.sub,
                                            modifier = Modifier.padding(top = 4.dp),
                                            lineHeight = 17.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // This bottom spacing exists only in the detail branch; the placeholder branch
                    // uses its own 20dp spacer.
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}
