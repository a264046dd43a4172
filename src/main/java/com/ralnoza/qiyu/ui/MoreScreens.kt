/*
 * Builds the profile-edit screen. Each editable field lives in its own remembered state. The
 * loaded profile JSON sits in `me` and the status text in `err` and `ok`. A one-time effect hands
 * all these holders to ProfileEditSupport to fill. The two save buttons and three switches then
 * launch the save helpers (saveProfileEdit, saveBirthInfo, saveHideHour, saveNotifyMatch,
 * saveNotifyMessage) with the field holders, which applyProfileEdit refills from the reply.
 * Chip and SwitchRow are small reusable widgets used by the form.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

// 取字符串字段：对象为空或字段为 null 时一律返回空串。
internal fun jstr(o: JSONObject?, k: String): String {
    // A null object and a missing key both yield the empty string. The isNull check also stops a
    // JSON null value from coming back as the text "null", so {"k":null} gives "".
    val v = o ?: return ""
    return if (v.isNull(k)) "" else v.optString(k)
}

// ─── 编辑资料 ──────────────────────────────────────────

/** Loads the profile from GET /api/me into `me` and the form holders; a failure goes to err. */
internal object ProfileEditSupport {
    suspend fun profileEditLoad(
        me: MutableState<JSONObject?>, nickname: MutableState<String>, gender: MutableState<String>,
        seek: MutableState<String>, city: MutableState<String>, bio: MutableState<String>,
        birthDate: MutableState<String>, birthTime: MutableState<String>, birthCity: MutableState<String>,
        err: MutableState<String>,
    ) {
        try {
            applyProfileEdit(me, nickname, gender, seek, city, bio, birthDate, birthTime, birthCity,
                Http.getJson("/api/me").optJSONObject("user"))
        } catch (e: Exception) {
            err.value = e.message ?: "加载失败"
        }
    }
}

/** Puts the server's user into `me` and copies its fields into the form; a null user changes nothing. */
internal fun applyProfileEdit(
    me: MutableState<JSONObject?>, nickname: MutableState<String>, gender: MutableState<String>,
    seek: MutableState<String>, city: MutableState<String>, bio: MutableState<String>,
    birthDate: MutableState<String>, birthTime: MutableState<String>, birthCity: MutableState<String>,
    user: JSONObject?,
) {
    val u = user ?: return
    me.value = u
    nickname.value = jstr(u, "nickname"); gender.value = jstr(u, "gender"); seek.value = jstr(u, "seek_gender")
    city.value = jstr(u, "city"); bio.value = jstr(u, "bio")
    birthDate.value = jstr(u, "birth_date"); birthTime.value = jstr(u, "birth_time"); birthCity.value = jstr(u, "birth_city")
}

@Composable
fun ProfileEditScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Coroutine scope tied to this composition, used so click handlers can launch the suspend
    // helper calls.
    val scope = rememberCoroutineScope()
    // A null value means the profile has not arrived yet, and the form below is replaced by a
    // loading line until it is set.
    val me = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf("") }
    val ok = remember { mutableStateOf("") }
    // One shared flag for both save buttons, so saving either section disables both until it is
    // cleared again.
    val busy = remember { mutableStateOf(false) }

    // 基本资料
    val nickname = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val seek = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    // 出生信息
    val birthDate = remember { mutableStateOf("") }
    val birthTime = remember { mutableStateOf("") }
    val birthCity = remember { mutableStateOf("") }

    // Hands every field holder plus `me` and `err` to the helper, which owns how the loaded values
    // are written into them.
    suspend fun load() {
        ProfileEditSupport.profileEditLoad(me, nickname, gender, seek, city, bio,
            birthDate, birthTime, birthCity, err)
    }
    // The Unit key makes this run once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(modifier = Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("编辑资料", onBack)
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            ErrLine(err.value)
            if (ok.value.isNotBlank()) Text(ok.value,
                color = C.good, fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 6.dp))
            // While `me` is null, no inputs exist, so nothing can be saved or toggled before
            // loading finishes.
            if (me.value == null) {
                Text("加载中…", color = C.sub, fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 16.dp))
            } else {
                // 基本资料
                Text("基本资料", color = C.ink, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                CardBox(pad = 14) {
                    OutlinedTextField(
                        value = nickname.value, onValueChange = { if (it.length <= 20) nickname.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("昵称") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("性别", color = C.sub, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping the already selected gender keeps it selected, so gender cannot
                        // be cleared once chosen.
                        listOf("男", "女").forEach { s ->
                            Chip(s, selected = gender.value == s) { gender.value = s }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("想认识", color = C.sub, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Unlike gender, tapping the selected choice again clears seek back to "",
                        // so "no preference" is reachable.
                        listOf("男", "女").forEach { s ->
                            Chip(s, selected = seek.value == s) { seek.value = if (seek.value == s) "" else s }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = city.value, onValueChange = { if (it.length <= 20) city.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("城市") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = bio.value, onValueChange = { if (it.length <= 200) bio.value = it },
                        modifier = Modifier.fillMaxWidth().height(110.dp),
                        label = { Text("个人简介") }
                    )
                    Spacer(Modifier.height(12.dp))
                    PrimaryBtn(if (busy.value) "保存中…" else "保存基本资料",
                        enabled = !busy.value) {
                        // Busy is raised and old messages are cleared before launching, so the
                        // button disables on the next recomposition and a stale success or error
                        // line does not linger.
                        busy.value = true; err.value = ""; ok.value = ""
                        scope.launch {
                            // The birth holders are passed so the returned user refills them too.
                            // Clearing busy is left to the helper, which receives the busy holder.
                            saveProfileEdit(vm, nickname, gender, seek,
                                city, bio, me, birthDate, birthTime, birthCity, ok, err, busy)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // 出生信息（用于性格配对）
                Text("出生信息（用于性格配对）", color = C.ink, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                CardBox(pad = 14) {
                    InfoLine("填写后会生成性格画像，也会进入配对推荐。出生时间可不填。")
                    Spacer(Modifier.height(10.dp))
                    // Birth date and time accept any text of any length here, with no format check
                    // on this screen.
                    OutlinedTextField(value = birthDate.value,
                        onValueChange = { birthDate.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("出生日期") },
                        singleLine = true)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(value = birthTime.value,
                        onValueChange = { birthTime.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("出生时间") },
                        singleLine = true)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(value = birthCity.value,
                        onValueChange = { if (it.length <= 20) birthCity.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("出生城市") },
                        singleLine = true)
                    Spacer(Modifier.height(12.dp))
                    PrimaryBtn(if (busy.value) "保存中…" else "保存出生信息",
                        enabled = !busy.value) {
                        busy.value = true; err.value = ""; ok.value = ""
                        scope.launch {
                            // The mirror of the basic save, with the birth holders placed first in
                            // the argument list.
                            saveBirthInfo(vm, birthDate, birthTime, birthCity,
                                me, nickname, gender, seek, city, bio, ok, err, busy)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // 隐私与通知开关
                Text("隐私与通知", color = C.ink, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                CardBox(pad = 0) {
                    // The `== true` comparison turns a null object into false, and optBoolean
                    // gives false for a missing key, so absent flags show as off.
                    val hideHour = me.value?.optBoolean("hide_hour") == true
                    // The switch position comes only from the profile JSON, with no local toggle
                    // state. It moves when the saver puts the returned user into `me`.
                    SwitchRow("隐藏出生时辰", hideHour) { v ->
                        scope.launch {
                            saveHideHour(v, me, nickname, gender, seek,
                                city, bio, birthDate, birthTime, birthCity, err)
                        }
                    }
                    HorizontalDivider(thickness = 0.6.dp, color = C.line)
                    // Same pattern as the hour flag, read from the match_notify key.
                    val notifyMatch = me.value?.optBoolean("match_notify") == true
                    SwitchRow("匹配与配对通知", notifyMatch) { v ->
                        scope.launch {
                            saveNotifyMatch(v, me, nickname, gender, seek,
                                city, bio, birthDate, birthTime, birthCity, err)
                        }
                    }
                    HorizontalDivider(thickness = 0.6.dp, color = C.line)
                    // Same pattern again, read from the msg_notify key.
                    val notifyMsg = me.value?.optBoolean("msg_notify") == true
                    SwitchRow("新消息通知", notifyMsg) { v ->
                        scope.launch {
                            saveNotifyMessage(v, me, nickname, gender, seek,
                                city, bio, birthDate, birthTime, birthCity, err)
                        }
                    }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/**
 * Renders a pill-shaped toggle label. Clip comes before background so the fill is rounded. The
 * unselected state still draws a transparent 0.6dp border, so the pill keeps the same size when
 * toggled. Clickable sits before padding, so the padded area is part of the tap target.
 */
@Composable
internal fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text, fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = if (selected) C.goldSoft else C.sub,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) C.goldSoft.copy(alpha = 0.12f) else C.line.copy(alpha = 0.5f))
            .border(0.6.dp,
                if (selected) C.goldSoft else Color.Transparent,
                RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    )
}

/**
 * A labelled switch row. The label's weight(1f) takes the remaining width and pushes the switch to
 * the end. onChange is passed straight through, so the caller decides what the new checked value
 * becomes.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = C.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = C.bg,
                checkedTrackColor = C.goldSoft,
            )
        )
    }
}
