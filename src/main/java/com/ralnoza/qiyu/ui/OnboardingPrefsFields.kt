/*
 * Lays out the onboarding recommendation-preferences section inside a Column: a heading and note,
 * two side-by-side age fields, and two toggles. Every value lives in a MutableState the caller
 * passes in, so this composable only reads and writes that state and keeps none of its own.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.ui.theme.C

@Composable
fun ColumnScope.OnboardingPrefsFields(
    ageMin: MutableState<String>,
    ageMax: MutableState<String>,
    sameCity: MutableState<Boolean>,
    showRef: MutableState<Boolean>,
) {
    Text("推荐偏好", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(4.dp))
    Text(
        "只影响发现页的推荐排序，不限制你浏览内容。",
        color = C.sub,
        fontSize = 11.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(12.dp))
    Text("期望年龄", color = C.sub, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Input is reduced to digits and cut to two characters, so pasting "3a5x7" stores "35".
        // The field can still be empty, and min is never checked against max here.
        OutlinedTextField(
            value = ageMin.value,
            onValueChange = { ageMin.value = it.filter(Char::isDigit).take(2) },
            label = { Text("最小") },
            singleLine = true,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.width(10.dp))
        // Uses the same digit filter as the minimum field. weight(1f) on both fields splits the
        // row width evenly after the 10dp spacer.
        OutlinedTextField(
            value = ageMax.value,
            onValueChange = { ageMax.value = it.filter(Char::isDigit).take(2) },
            label = { Text("最大") },
            singleLine = true,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
    Spacer(Modifier.height(12.dp))
    // ToggleLine receives the current value and a callback that writes the new value back into the
    // shared state.
    ToggleLine("优先推荐同城", sameCity.value, { sameCity.value = it })
    ToggleLine("在资料页显示匹配参考", showRef.value, { showRef.value = it })
}
