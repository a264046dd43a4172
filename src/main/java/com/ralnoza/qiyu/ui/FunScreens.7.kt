/*
 * Renders a lottery screen from JSON held in remembered Compose state: `st` supplies points, daily
 * draws left and cap, pity progress, draw cost and the prize pool. `last` feeds an optional result
 * card, and `records` feeds the recent-draws list. `load` (GET /api/lottery and /api/lottery/records)
 * runs once on first composition and again after the draw button's POST /api/lottery/draw, inside
 * a coroutine, with `busy` covering the wait. Every JSON read falls back to zero or empty, so
 * missing state renders placeholders rather than failing.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun LotteryScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Coroutines launched from the click handler run in this scope, which is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // While this is null, every `st?.` read below falls back to 0 or empty, so the quota lines
    // show 0/0 and the draw button stays disabled.
    var st by remember { mutableStateOf<JSONObject?>(null) }
    var records by remember { mutableStateOf(JSONArray()) }
    var err by remember { mutableStateOf("") }
    // Null hides the result card, because the `last?.let` block below renders nothing.
    var last by remember { mutableStateOf<JSONObject?>(null) }
    // Set before the coroutine starts and cleared after `load` returns; meanwhile it disables the
    // button and swaps its label.
    var busy by remember { mutableStateOf(false) }

    suspend fun load() {
        err = ""
        try {
            // The state is assigned before the records are requested, so a failure on the second
            // call still keeps the new state and the old records.
            st = Http.getJson("/api/lottery")
            records = Http.getJson("/api/lottery/records").arr("records")
        } catch (e: Exception) {
            err = e.message ?: "加载失败"
        }
    }
    // The `Unit` key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(C.Bg)) {
        SubPageHeader("签到与抽奖", onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            ErrLine(err)
            CardBox(pad = 18) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("积分", color = C.Sub, fontSize = 12.sp)
                        Text(
                            (st?.optInt("points") ?: 0).toString(),
                            color = C.Brand, fontSize = 24.sp, fontWeight = FontWeight.Bold
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // For example, left=2 and cap=5 renders "2/5"; pity below reads the same
                        // way against `pity_every`.
                        Text("今日可抽 ${st?.optInt("left") ?: 0}/${st?.optInt("cap") ?: 0}", color = C.Sub, fontSize = 12.sp)
                        Text("保底 ${st?.optInt("pity") ?: 0}/${st?.optInt("pity_every") ?: 0}", color = C.Sub, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
                val how = st?.optString("label").orEmpty()
                // The `?: ""` fallback only matters when `st` is null; in that case both parts are
                // empty and the line is a single space.
                val note = st?.optString("note")
                InfoLine(how + " " + (note ?: ""))
                Spacer(Modifier.height(12.dp))
                PrimaryBtn(
                    if (busy) "抽奖中…" else "抽一次（${st?.optInt("cost") ?: 0} 积分）",
                    enabled = !busy && (st?.optInt("left") ?: 0) > 0
                ) {
                    busy = true
                    // `busy = false` runs only after the draw and `load` return, inside the
                    // launched coroutine. A failed draw skips the reload so its error stays shown.
                    scope.launch {
                        try { last = Http.post("/api/lottery/draw"); load() } catch (e: Exception) { err = e.message ?: "抽奖失败" }
                        busy = false
                    }
                }
            }
            last?.let { b ->
                Spacer(Modifier.height(10.dp))
                CardBox(pad = 16) {
                    Text("抽到：${obj(b, "prize")?.optString("name") ?: "—"}", color = C.Brand, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // The result's `pity` flag adds a badge between the prize name and the balance
                    // line.
                    if (b.optBoolean("pity")) { Spacer(Modifier.height(4.dp)); Pill("保底命中", C.Good, Color(0xFFEAF2EC)) }
                    Spacer(Modifier.height(4.dp))
                    InfoLine("积分余额 ${b.optInt("points")} · 今日还剩 ${b.optInt("left")} 次")
                }
            }
            val prizes = arr(st, "prizes")
            // The whole pool section, heading included, is skipped when the array is empty.
            if (prizes.length() > 0) {
                Spacer(Modifier.height(16.dp))
                Text("奖池", color = C.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                CardBox(pad = 14) {
                    for (i in 0 until prizes.length()) {
                        // Entries that are not objects are skipped with `continue`, so one bad
                        // element does not stop the rest.
                        val p = prizes.optJSONObject(i) ?: continue
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                            Text(p.optString("name"), modifier = Modifier.weight(1f), color = C.Ink, fontSize = 13.sp)
                            // Odds are a fraction scaled to percent: 0.125 becomes "12.5%", and a
                            // missing value shows "0.0%".
                            Text("%.1f%%".format(p.optDouble("odds", 0.0) * 100), color = C.Sub, fontSize = 12.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("最近记录", color = C.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // With no records, a placeholder box replaces the card.
            if (records.length() == 0) EmptyBox("还没有抽奖记录", null)
            else CardBox(pad = 14) {
                for (i in 0 until records.length()) {
                    val r = records.optJSONObject(i) ?: continue
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                        Text(r.optString("name"), modifier = Modifier.weight(1f), color = C.Ink, fontSize = 13.sp)
                        // Pity draws get a badge and a 6dp gap before the time text.
                        if (r.optBoolean("pity")) { Pill("保底", C.Good, Color(0xFFEAF2EC)); Spacer(Modifier.width(6.dp)) }
                        Text(r.optString("when"), color = C.Sub, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
