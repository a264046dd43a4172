/*
 * Shows a card with this week's check-in progress. It fetches a list of days from the check-in
 * endpoint, keeps them in local Compose state, and draws a header count plus one circle per day.
 * The fetch runs again when the user's today flag or streak changes, so a new check-in refreshes
 * the row.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.apiGet

@Composable
fun CheckinWeekCard(vm: AppViewModel) {
    val state = vm.state.collectAsState().value
    // Each entry is (label, date, state). An empty list means nothing has loaded yet, and the row
    // then shows a loading message.
    val days = remember { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }  // label, date, state

    // When me is null, both keys are null, and the effect still runs once.
    LaunchedEffect(state.me?.checkedInToday, state.me?.streak) {
        vm.apiGet("/api/checkin") { d ->
            val arr = d.optJSONArray("days")
            // A missing "days" array gives an empty list. A non-object element becomes three empty
            // strings, which draws an unlabeled grey circle.
            days.value = if (arr == null) emptyList() else (0 until arr.length()).map { i ->
                val o = arr.optJSONObject(i)
                Triple(o?.optString("label") ?: "", o?.optString("date") ?: "", o?.optString("state") ?: "")
            }
        }
    }
    CardBox(padding = 14) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("本周签到", color = C.ink, fontSize = 13.sp)
            // Only "done" and "today" count, so the states done, today-empty, done give 2 / 7. The
            // 7 stays fixed whatever the list length.
            val done = days.value.count { it.third == "done" || it.third == "today" }
            Text("已签 $done / 7", color = C.sub, fontSize = 11.5.sp)
        }
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            if (days.value.isEmpty()) {
                Text("签到记录加载中…", color = C.sub, fontSize = 12.sp)
            } else {
                days.value.forEach { (label, _, s) ->
                    val isDone = s == "done" || s == "today"
                    val isToday = s == "today" || s == "today-empty"
                    // Equal weights split the width evenly among however many days arrive.
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(label, color = if (isToday) C.brand else C.sub, fontSize = 11.5.sp)
                        Spacer(Modifier.height(6.dp))
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(RoundedCornerShape(13.dp))
                                .background(
                                    if (isDone) C.brand
                                    else if (isToday) C.brandSoft
                                    else C.line
                                ),
                            contentAlignment = Alignment.Center
                        ) { Text(if (isDone) "✓" else "", color = Color.White, fontSize = 12.sp) }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("周一至周日，每日签到可得积分，连续签到有额外奖励", color = C.sub, fontSize = 11.sp)
    }
}
