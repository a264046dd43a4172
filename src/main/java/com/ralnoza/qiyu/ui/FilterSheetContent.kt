/*
 * Renders the filter sheet body, keeping every edited value in MutableState holders owned by the
 * caller, so edits survive recomposition and live outside this function. Chips, age fields and
 * switches write straight into those holders. Only the bottom button checks the age range and
 * hands the values to the view model, then closes the sheet through onDismiss.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

/**
 * 筛选弹层的内容区 —— 标题、想认识、年龄范围、同城优先、显示匹配参考、底部应用按钮
 */
@Composable
fun FilterSheetContent(
    model: AppViewModel, onDismiss: () -> Unit,
    gender: MutableState<String>,
    ageMin: MutableState<String>,
    ageMax: MutableState<String>,
    sameCity: MutableState<Boolean>,
    showRef: MutableState<Boolean>
) {
    Column(Modifier.padding(18.dp)) {
        Text("筛选条件", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = C.ink)

        Spacer(Modifier.height(14.dp))
        Text("想认识", fontSize = 12.5.sp, color = C.sub)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The "不限" chip is stored as an empty string, so it counts as selected when the value
            // is empty or equals its own label.
            listOf("不限", "女", "男").forEach { g ->
                FilterChipView(
                    label = g,
                    selected = gender.value == g || (gender.value.isEmpty() && g == "不限"),
                    onClick = { gender.value = if (g == "不限") "" else g }
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        Text("年龄范围", fontSize = 12.5.sp, color = C.sub)
        Spacer(Modifier.height(8.dp))
        // Age fields hold raw text and are not parsed until the button is pressed, so any typed
        // string can sit here.
        Row(verticalAlignment = Alignment.CenterVertically) {
            RangeInput("最小", ageMin.value) { v -> ageMin.value = v }
            Spacer(Modifier.width(10.dp))
            RangeInput("最大", ageMax.value) { v -> ageMax.value = v }
            Spacer(Modifier.width(6.dp))
            Text("岁", fontSize = 12.sp, color = C.sub)
        }

        Spacer(Modifier.height(10.dp))
        // Switches change only the local holders, and the view model sees them only on apply.
        SwitchLine("同城优先", "先看同城的人", sameCity.value) { sameCity.value = it }
        SwitchLine("显示匹配参考", "关闭后卡片不显示百分比", showRef.value) { showRef.value = it }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                val min = ageMin.value.toIntOrNull() ?: 0
                val max = ageMax.value.toIntOrNull() ?: 0
                if (min < 18 || max > 80 || min > max) {
                    model.toast("年龄范围需在 18-80 之间，且下限不能大于上限")
                } else {
                    // showMatchRef, the success toast and onDismiss all run inside the callback
                    // passed to savePrefs, so the sheet closes only when that callback is invoked.
                    model.savePrefs(min, max, sameCity.value) {
                        model.showMatchRef = showRef.value
                        model.toast("筛选已更新"); onDismiss()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = C.brand)
        ) { Text("应用筛选", fontWeight = FontWeight.Bold) }
    }
}
