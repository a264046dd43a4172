/*
 * Builds two Compose alert dialogs, a gift picker and a report-reason picker, and turns a JSON
 * gift array into the GiftItem list the gift picker shows. Output from parseGifts goes to
 * GiftDialog as gifts. Tapping a card or a reason hands that item to the caller's callback.
 * Neither dialog closes itself on a pick: only onClose does that, through the dismiss button or
 * onDismissRequest.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.ui.theme.C

import org.json.JSONArray

/**
 * 赠送礼物选择 Dialog
 */
@Composable
fun GiftDialog(
    gifts: List<GiftItem>,
    points: Int,
    title: String,
    onPick: (GiftItem) -> Unit,
    onClose: () -> Unit,
) {
    // The confirm slot is left empty, so the only button is the dismiss button, and every choice
    // goes through tapping a card.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onClose) { Text("关闭") }
        },
        title = { Text(title, fontSize = 16.sp) },
        text = {
            Column {
                Text("我的积分 $points", fontSize = 12.sp, color = C.sub)
                Spacer(Modifier.height(10.dp))
                // A null array also parses to an empty list, so an empty list, whatever its cause,
                // shows this loading text.
                if (gifts.isEmpty()) {
                    Text("礼物列表加载中，请稍后重试", fontSize = 12.5.sp, color = C.sub)
                } else {
                    // Height is capped at 300dp and extra rows scroll inside the dialog.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 300.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // 每行三个礼物卡片
                        gifts.chunked(3).forEach { row ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each card and filler takes weight 1f, so every cell gets an
                                // equal third of the row width.
                                row.forEach { g ->
                                    Column(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(C.brandSoft)
                                            .clickable { onPick(g) }
                                            .padding(vertical = 10.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text(g.name, fontSize = 13.sp, color = C.ink, fontWeight = FontWeight.Medium)
                                        // Price is only displayed; nothing here compares it with
                                        // points, so a card stays clickable even when the price
                                        // exceeds the balance.
                                        Text("${g.price} 积分", fontSize = 11.sp, color = C.sub)
                                    }
                                }
                                // 当前行不足三个时用空白占位保持网格对齐
                                repeat(3 - row.size) {
                                    // With 7 gifts, chunked(3) gives rows of 3, 3 and 1, and the
                                    // last row gets 3 - 1 = 2 empty boxes.
                                    Box(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // This hint is shown whether or not the points cover any gift.
                Text("积分不足时可先去完成打卡或邀请好友", fontSize = 10.5.sp, color = C.sub)
            }
        },
    )
}

/**
 * 通用举报 Dialog
 */
@Composable
fun ReportDialog(
    title: String,
    reasons: List<String>? = REPORT_REASONS,
    onReport: (String) -> Unit,
    onClose: () -> Unit,
) {
    // onReport receives the reason text itself, so the caller gets the exact string shown.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onClose) { Text("取消") }
        },
        title = { Text(title, fontSize = 16.sp) },
        text = {
            Column {
                Text("选择举报原因", fontSize = 12.sp, color = C.sub)
                Spacer(Modifier.height(8.dp))
                // A null list falls back to REPORT_REASONS.
                (reasons ?: REPORT_REASONS).forEach { reason ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(C.brandSoft)
                            .clickable { onReport(reason) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        Text(reason, fontSize = 13.sp, color = C.ink)
                    }
                    // The gap also follows the last reason, leaving 7dp before the dialog's
                    // bottom.
                    Spacer(Modifier.height(7.dp))
                }
            }
        },
    )
}

val REPORT_REASONS = listOf("骚扰辱骂", "虚假资料", "广告与引流", "色情低俗", "诈骗与索财", "其他")
/**
 * ReportDialog defaults to REPORT_REASONS, so this list only applies when a caller passes it as
 * reasons.
 */
val POST_REPORT_REASONS = listOf("不友善内容", "广告与引流", "虚假信息", "色情低俗", "侵权", "其他")

fun parseGifts(arr: JSONArray?): List<GiftItem> {
    if (arr == null) return emptyList()
    val list = mutableListOf<GiftItem>()
    for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped rather than failing the whole parse.
        val o = arr.optJSONObject(i) ?: continue
        // Missing keys make optString return an empty string, so a gift without key falls back to
        // id, and one with neither is dropped.
        val key = o.optString("key").ifBlank { o.optString("id") }
        if (key.isBlank()) continue
        // A gift without a name shows its key, e.g. {"id":"rose","price":10} becomes key "rose",
        // name "rose", price 10, tip "".
        val name = o.optString("name").ifBlank { key }
        // A missing or non-numeric price becomes 0.
        val price = o.optInt("price", 0)
        val tip = o.optString("tip").ifBlank { o.optString("desc") }
        list.add(GiftItem(key, name, price, tip))
    }
    // Order follows the array, and duplicate keys are kept as separate items.
    return list
}
