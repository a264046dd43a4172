/*
 * Shows a profile editor that loads the current user from /api/me, copies the fields into local
 * Compose state and sends them back with a PATCH when Save is tapped. LaunchedEffect runs load
 * once, and apply fills every state variable from the response. The bottom button reads those same
 * variables, trims the free-text ones and calls onSaved only after the PATCH succeeds. Load errors
 * go to err and save errors go to msg, and both are shown at the end of the form. The private
 * SegRow3, BrandChip and TextSwitchRow helpers (named apart from MoreScreens.kt's Chip and
 * SwitchRow) draw selectors whose state is held by the caller.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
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

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Returns an empty string when the key is missing or holds an explicit JSON null, so the text
 * fields never show a null placeholder. Otherwise it returns optString's value.
 */
private fun jstr(o: JSONObject, k: String): String = if (o.isNull(k)) "" else o.optString(k)

/* -------------------- 资料编辑 -------------------- */

@Composable
fun ProfileEditScreen(onSaved: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var user by remember { mutableStateOf(JSONObject()) }
    var err by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var nickname by remember { mutableStateOf("") }
    // "unknown" matches the first option key passed to SegRow3, so that segment is highlighted
    // until the profile arrives.
    var gender by remember { mutableStateOf("unknown") }
    var seekGender by remember { mutableStateOf("unknown") }
    var city by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    var birthDate by remember { mutableStateOf("") }
    var birthTime by remember { mutableStateOf("") }
    var birthCity by remember { mutableStateOf("") }
    // The server never sets this flag, so it starts false on every visit. It only changes what is
    // sent for birth_time.
    var timeUnknown by remember { mutableStateOf(false) }

    // Copies the server profile into the editable fields.
    fun apply(u: JSONObject) {
        // Every field is overwritten, and a missing key becomes "". For example, a missing gender
        // gives "", which matches no SegRow3 option, so no segment is highlighted. timeUnknown is
        // left as it was.
        user = u
        nickname = jstr(u, "nickname")
        gender = jstr(u, "gender")
        seekGender = jstr(u, "seek_gender")
        city = jstr(u, "city")
        bio = jstr(u, "bio")
        birthDate = jstr(u, "birth_date")
        birthTime = jstr(u, "birth_time")
        birthCity = jstr(u, "birth_city")
    }

    // Any exception from the request is caught and its message, or a fallback, is stored in err.
    // The fields keep their defaults.
    suspend fun load() {
        try {
            val j = Http.getJson("/api/me")
            apply(j.optJSONObject("user"))
        } catch (e: Exception) {
            err = e.message ?: "加载失败"
        }
    }

    // Keyed on Unit, so the load runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // loading disables the button while the request runs, and finally clears it on both success
    // and failure. nickname, city, bio and birth_city are trimmed, but the other fields are not.
    // When timeUnknown is true, birth_time is sent as null rather than "", whatever the text field
    // holds.
    AppScaffold(title = "编辑资料", onBack = onBack,
        bottom = { QButton(if (loading) "保存中…" else "保存", enabled = !loading, loading = loading) { scope.launch { loading = true; msg = ""; try { Http.patchJson("/api/me", mapOf("nickname" to nickname.trim(), "gender" to gender, "seek_gender" to seekGender, "city" to city.trim(), "bio" to bio.trim(), "birth_date" to birthDate, "birth_time" to (if (timeUnknown) null else birthTime), "birth_city" to birthCity.trim())); onSaved() } catch (e: Exception) { msg = e.message ?: "保存失败" } finally { loading = false } } } }) {
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Header("基本资料", "这些信息用于更准确的 AI 分析")
            QInput("昵称", nickname, { nickname = it }, "2~32 个字符")
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("性别", color = C.ink, fontSize = 13.sp); SegRow3(gender, listOf("unknown" to "保密", "male" to "男", "female" to "女")) { gender = it } }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("希望遇到的", color = C.ink, fontSize = 13.sp); SegRow3(seekGender, listOf("unknown" to "不限", "male" to "男", "female" to "女")) { seekGender = it } }
            QInput("城市", city, { city = it }, "如：北京")
            QInput("个人简介", bio, { bio = it }, "写点关于你的事～")
            Divider(color = C.line)
            Text("出生信息（可选）", fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = C.ink)
            QInput("出生地", birthCity, { birthCity = it }, "如：上海")
            DateInput("出生日期", birthDate) { birthDate = it }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                QInput("出生时间（24小时制 HH:MM）", birthTime, { birthTime = it }, "例如：14:32", enabled = !timeUnknown)
                // A null pick means "unknown", so it clears the time and sets the flag. A real
                // value fills the field and clears the flag.
                TimeQuickPick { birthTime = if (it == null) "" else it; timeUnknown = (it == null) }
                // Turning the flag on empties birthTime. Turning it off leaves the field empty for
                // the user to fill in.
                Row(modifier = Modifier.fillMaxWidth().clickable { timeUnknown = !timeUnknown; if (timeUnknown) birthTime = "" }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { CheckBadge(selected = timeUnknown); Text("不确定/忘了出生时间", color = C.sub, fontSize = 12.sp) }
            }
            HelperText("出生信息也可以没有，先用好。")
            // err comes from load and msg from save. Both use the error style and can appear
            // together.
            err.takeIf { it.isNotEmpty() }?.let { Hairline(error = true, msg = it) }
            msg.takeIf { it.isNotEmpty() }?.let { Hairline(error = true, msg = it) }
        }
    }
}

/**
 * Every option gets an equal share of the width through weight(1f). An option is highlighted when
 * its key equals value, and tapping it reports the key, not the label.
 */
@Composable private fun SegRow3(value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().background(C.bg, RoundedCornerShape(12.dp)).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEach { (k, n) -> val on = value == k; Row(modifier = Modifier.weight(1f).background(if (on) C.card else Color.Transparent, RoundedCornerShape(10.dp)).clickable { onChange(k) }.padding(vertical = 10.dp), horizontalArrangement = Arrangement.Center) { Text(n, color = if (on) C.ink else C.sub, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, fontSize = 13.sp) } }
    }
}

/**
 * The caller owns the selected state. Tapping the chip only forwards the click.
 */
@Composable private fun BrandChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(modifier = Modifier.background(if (selected) C.brand else C.bg, RoundedCornerShape(10.dp)).clickable { onClick() }.padding(horizontal = 18.dp, vertical = 8.dp)) {
        Text(label, color = if (selected) Color.White else C.sub, fontSize = 13.sp)
    }
}

/**
 * Tapping anywhere on the row reports the inverted value. The row keeps no state, so the label
 * only changes once the caller updates value.
 */
@Composable private fun TextSwitchRow(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable { onChange(!value) }.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = C.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(if (value) "已开启" else "已关闭", color = if (value) C.brand else C.sub, fontSize = 12.sp)
    }
}
