/*
 * Renders the birth-information section inside a Column: a heading, a note that the time is
 * optional and the step can be skipped, then single-line fields for date, time and city. Each
 * field reads and writes its own state through the read and set helpers, limiting input length as
 * the user types.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C

@Composable
internal fun ColumnScope.BirthInfoFields(
    birthDateState: MutableState<String>,
    birthTimeState: MutableState<String>,
    birthCityState: MutableState<String>
) {
    Text("出生信息", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(4.dp))
    Text("用于性格画像与相处参考，出生时间可不填；也可以先跳过，之后在我的-资料里补充。", color = C.sub, fontSize = 11.5.sp, lineHeight = 18.sp)
    Spacer(Modifier.height(12.dp))
    // take(10) cuts the input to ten characters, so 2001-05-093 becomes 2001-05-09. The date
    // format itself is not checked here.
    OutlinedTextField(value = readBirthDate(birthDateState), onValueChange = { setBirthDate(birthDateState, it.take(10)) },
        modifier = Modifier.fillMaxWidth(), label = { Text("出生日期") }, singleLine = true, shape = RoundedCornerShape(12.dp))
    Spacer(Modifier.height(10.dp))
    // take(5) keeps at most five characters, which is enough for an HH:mm time like 08:30.
    OutlinedTextField(value = readBirthTime(birthTimeState), onValueChange = { setBirthTime(birthTimeState, it.take(5)) },
        modifier = Modifier.fillMaxWidth(), label = { Text("出生时间") }, singleLine = true, shape = RoundedCornerShape(12.dp))
    Spacer(Modifier.height(10.dp))
    // Unlike the other two fields, an edit longer than 20 characters is not truncated. It is
    // dropped entirely, so the field keeps its previous value.
    OutlinedTextField(value = readBirthCity(birthCityState), onValueChange = { if (it.length <= 20) setBirthCity(birthCityState, it) },
        modifier = Modifier.fillMaxWidth(), label = { Text("出生城市") }, singleLine = true, shape = RoundedCornerShape(12.dp))
}
