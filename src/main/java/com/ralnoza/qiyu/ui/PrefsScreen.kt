/*
 * Edits recommendation preferences. It asks the view model to load the stored prefs and copies
 * them once into local editable state. The user can then change the age range, same-city priority,
 * the two birth-data switches and a weight slider. Nothing is written back until the save button
 * clamps and orders the ages, calls vm.savePrefs, and passes onBack as the callback. PrefSwitch
 * draws the two birth-data toggle rows. All local state lives in remember, so it is kept only
 * while this screen stays in composition.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

/** 推荐偏好。 */
@Composable
fun PrefsScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Collecting the view model's state flow means a new s.prefs value recomposes this screen and
    // restarts the effect keyed on it below.
    val s by vm.state.collectAsState()
    // Keyed on Unit, so loadPrefs runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadPrefs() }

    // These defaults show until stored prefs arrive. The save handler also falls back to 18 and 60
    // when a field cannot be parsed.
    val ageMin = remember { mutableStateOf("18") }
    val ageMax = remember { mutableStateOf("60") }
    val sameCity = remember { mutableStateOf(false) }
    val useLunar = remember { mutableStateOf(true) }
    val useSolar = remember { mutableStateOf(true) }
    // Percentage, 0..100
    val lunarWeight = remember { mutableStateOf(58f) }
    // Makes the copy from s.prefs happen only once, so a later emission of prefs cannot overwrite
    // edits the user is making.
    val inited = remember { mutableStateOf(false) }
    // Reruns whenever s.prefs changes and returns early while it is still null.
    LaunchedEffect(s.prefs) {
        val p = s.prefs ?: return@LaunchedEffect
        if (!inited.value) {
            ageMin.value = p.ageMin.toString()
            ageMax.value = p.ageMax.toString()
            sameCity.value = p.cityPriority
            useLunar.value = p.useLunar
            useSolar.value = p.useSolar
            // The stored weight is an integer percentage; it is widened to Float because the
            // Slider works in floats.
            lunarWeight.value = p.lunarWeight.toFloat()
            inited.value = true
        }
    }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("偏好设置", onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {

            CardBox(padding = 16) {
                Text("期望年龄", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text("只会推荐该年龄区间内的用户", color = C.sub, fontSize = 11.5.sp, modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Input keeps only digits and at most two of them, so the field holds "" or
                    // 0..99. The 18..99 range is applied only when saving.
                    OutlinedTextField(
                        value = ageMin.value,
                        onValueChange = { ageMin.value = it.filter { c -> c.isDigit() }.take(2) },
                        modifier = Modifier.weight(1f), label = { Text("最小") }, singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                    )
                    Spacer(Modifier.width(12.dp))
                    // Uses the same digit filter as the minimum field. Min and max are not
                    // compared while typing; the save handler orders them.
                    OutlinedTextField(
                        value = ageMax.value,
                        onValueChange = { ageMax.value = it.filter { c -> c.isDigit() }.take(2) },
                        modifier = Modifier.weight(1f), label = { Text("最大") }, singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            CardBox(padding = 16) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("优先推荐同城", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(
                            "开启后，同城的朋友会排在推荐更靠前的位置",
                            color = C.sub, fontSize = 11.5.sp, lineHeight = 16.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Bound to sameCity, which is saved as the cityPriority flag.
                    Switch(
                        checked = sameCity.value,
                        onCheckedChange = { sameCity.value = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White, checkedTrackColor = C.brand,
                        ),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            CardBox(padding = 16) {
                Text("参考资料", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(
                    "开启后，匹配会参考你填写的出生信息；两项都开启时按下方的比重分配。",
                    color = C.sub, fontSize = 11.5.sp, lineHeight = 16.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Spacer(Modifier.height(10.dp))
                // This switch drives useLunar, which together with useSolar decides whether the
                // weight slider below is shown.
                PrefSwitch(
                    label = "参考出生日期",
                    subtitle = "使用你填写的出生日期",
                    checked = useLunar.value,
                    onCheckedChange = { useLunar.value = it },
                )
                PrefSwitch(
                    label = "参考公历信息",
                    subtitle = "使用你填写的公历出生日期",
                    checked = useSolar.value,
                    onCheckedChange = { useSolar.value = it },
                )
                // The slider shows only when both switches are on. While hidden, lunarWeight keeps
                // its value and is still sent on save.
                if (useLunar.value && useSolar.value) {
                    Spacer(Modifier.height(8.dp))
                    // Both figures come from truncating the same value, so they always add up to
                    // 100. For example, 58.0 shows 58% and 42%.
                    Text(
                        "生日参考占比 ${lunarWeight.value.toInt()}% · 其余占比 ${100 - lunarWeight.value.toInt()}%",
                        color = C.ink, fontSize = 12.sp,
                    )
                    // steps = 19 gives 21 positions, 0, 5, …, 100, so the slider snaps to
                    // multiples of 5.
                    Slider(
                        value = lunarWeight.value,
                        onValueChange = { lunarWeight.value = it },
                        valueRange = 0f..100f,
                        steps = 19,
                        colors = SliderDefaults.colors(
                            thumbColor = C.brand,
                            activeTrackColor = C.brand,
                            inactiveTrackColor = C.brandSoft,
                        ),
                    )
                }
            }

            Spacer(Modifier.height(18.dp))

            // Empty or unparseable fields fall back to 18 and 60 and are clamped to 18..99, then
            // min and max are swapped if reversed. For example, min "45" and max "20" save 20..45,
            // and min "5" becomes 18. The trailing lambda passed to savePrefs calls onBack.
            Button(
                onClick = {
                    val mn = (ageMin.value.toIntOrNull() ?: 18).coerceIn(18, 99)
                    val mx = (ageMax.value.toIntOrNull() ?: 60).coerceIn(18, 99)
                    vm.savePrefs(
                        minOf(mn, mx), maxOf(mn, mx), sameCity.value,
                        useLunar.value, useSolar.value, lunarWeight.value.toInt(),
                    ) { onBack() }
                },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = C.brand),
            ) { Text("保存", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }

            Spacer(Modifier.height(14.dp))
            // States that these preferences only change recommendation ordering and do not filter
            // what the user can browse.
            Text("偏好只影响推荐排序，不会限制你浏览发现与广场内容。", color = C.sub, fontSize = 11.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A stateless row with the label and subtitle on the left and a switch on the right. The caller
 * owns the checked state and updates it through onCheckedChange.
 */
@Composable
private fun PrefSwitch(label: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = C.ink, fontSize = 13.5.sp)
            Text(subtitle, color = C.sub, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Switch(
            checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = C.brand),
        )
    }
}
