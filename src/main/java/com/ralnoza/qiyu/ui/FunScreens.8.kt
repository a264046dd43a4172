/*
 * Shows a daily lottery screen that loads its data once and then displays a fixed prize
 * description, an optional error notice and a list of recent records. The local load function
 * writes the remembered state, and the list reads that state. If a fetch fails, the values already
 * shown stay in place and the exception message is displayed instead.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralnoza.qiyu.net.Http
import org.json.JSONArray
import org.json.JSONObject

@Composable private fun LotteryScreen(onBack: () -> Unit) {
    var lotteryData by remember { mutableStateOf(JSONObject()) }
    var mediaRecords by remember { mutableStateOf(JSONArray()) }
    var noticeText by remember { mutableStateOf("") }
    var spinResult by remember { mutableStateOf<JSONObject?>(null) }
    var spinning by remember { mutableStateOf(false) }

    // Loads the lottery info and the recent records; any failure is shown as the notice text.
    suspend fun loadLottery() {
        try {
            // The info is assigned before the records are requested, so a failure on the second
            // call still keeps the new info and the old records.
            lotteryData = Http.getJson("/api/lottery")
            mediaRecords = arr(Http.getJson("/api/lottery/records"), "records")
        } catch (e: Exception) {
            noticeText = e.message ?: "加载失败"
        }
    }

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { loadLottery() }
    FunScaffold("幸运转盘", onBack) { inner ->
        LazyColumn(Modifier.padding(inner).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { ColumnCard { Text("每日 1 次", fontWeight = FontWeight.Bold); Text("免费", color = Brand); Text("奖品：MI 币、PP 币、VIP 卡密/试用、水晶、靓号券") } }
            // An empty notice adds no item at all.
            noticeText.takeIf { it.isNotEmpty() }?.let { message -> item { ColumnCard { Text(message, color = Pink) } } }
            item { ColumnCard { Text("最近记录", fontWeight = FontWeight.Bold) } }
            if (mediaRecords.length() == 0) item { ColumnCard { Text("暂无记录", color = MutedText) } }
            else items((0 until mediaRecords.length()).mapNotNull { mediaRecords.optJSONObject(it) }) { record -> ColumnCard {
                /**
                 * A missing coin_amount reads as 0, so the row shows "+0".
                 */
                Row { Text(record.optString("prize_name", "---"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); Text("+${record.optLong("coin_amount")}", color = Brand) }
                /**
                 * At most the first 19 characters are kept, and a missing field gives an empty
                 * line.
                 */
                Text(record.optString("created_at").take(19), color = MutedText)
            } }
        }
    }
}
