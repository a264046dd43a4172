/*
 * Builds the profile-edit screen. Each editable field lives in its own remembered state. The
 * loaded profile JSON sits in `me` and the status text in `err` and `ok`. A one-time effect hands
 * all these holders to ProfileEditSupport to fill. The two save buttons and three switches then
 * launch the save helpers (saveProfileEdit, saveBirthInfo, saveHideHour, saveNotifyMatch,
 * saveNotifyMessage) with the field holders, which applyProfileEdit refills from the reply.
 * Chip and SwitchRow are small reusable widgets used by the form.
 */
package com.ralnoza.qiyu.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONArray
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

/*
 * Shows a profile editor that loads the current user from /api/me, copies the fields into local
 * Compose state and sends them back with a PATCH when Save is tapped. LaunchedEffect runs load
 * once, and apply fills every state variable from the response. The bottom button reads those same
 * variables, trims the free-text ones and calls onSaved only after the PATCH succeeds. Load errors
 * go to err and save errors go to msg, and both are shown at the end of the form. The private
 * SegRow3, BrandChip and TextSwitchRow helpers (named apart from MoreScreens.kt's Chip and
 * SwitchRow) draw selectors whose state is held by the caller.
 */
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
            err.takeIf { it.isNotEmpty() }?.let { StatusLine(error = true, msg = it) }
            msg.takeIf { it.isNotEmpty() }?.let { StatusLine(error = true, msg = it) }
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

/*
 * Builds the feedback screen, which loads feedback metadata and the user's past feedback through
 * loadFeedback and lets them submit a new issue. One suspend load() fills meta, mine and the
 * default category. It runs once on entry and again after each successful submit. Form fields, the
 * busy flag and the ok/err messages are local remembered state read by the composable tree below.
 * The reply dialog appears whenever replyTo holds a feedback row and closes when replyTo is
 * cleared. It receives the same shared states, including meta, mine, cat and err.
 */
/**
 * 反馈页：提交问题 + 邮件通道 + 我的反馈 + 追加说明 + 常见问题。
 */
@Composable
fun FeedbackScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Scope tied to this composable, so submit coroutines are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Holds the whole server response; the categories, email and faq sections all read from it, so
    // they stay empty until load succeeds.
    val meta = remember { mutableStateOf<JSONObject?>(null) }
    val mine = remember { mutableStateOf(JSONArray()) }
    val err = remember { mutableStateOf("") }
    val ok = remember { mutableStateOf("") }
    // True only while a submit request is in flight; the submit button's label and enabled
    // argument both follow it.
    val busy = remember { mutableStateOf(false) }

    // 提交表单
    val cat = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }

    // 追加说明 dialog
    val replyTo = remember { mutableStateOf<JSONObject?>(null) }
    // Draft text for the reply dialog, capped at 500 characters like the main content field.
    val replyText = remember { mutableStateOf("") }

    // Reloads everything from the server. On failure it sets err and leaves the earlier meta and
    // mine values as they were.
    suspend fun load() {
        loadFeedback(meta, mine, cat, err)
        // 默认分类：取第一个非空分类
        if (cat.value.isBlank()) {
            // Only runs while no category is chosen, so reloading after a submit never overrides
            // the user's pick.
            val arr = meta.value?.optJSONArray("categories")
            var first = ""
            if (arr != null && arr.length() > 0) {
                for (i in 0 until arr.length()) {
                    val v = arr.optString(i)
                    // Example: categories ["", "A", "B"] skips the blank entry and selects "A".
                    if (v.isNotBlank()) { first = v; break }
                }
            }
            // If every category is blank or the array is missing, cat stays "" and the request is
            // sent with an empty category.
            cat.value = first
        }
    }

    // Keyed on Unit, so the initial load runs once per entry to the screen, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(C.Bg)) {
        SubPageHeader("客服与反馈", onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            ErrLine(err.value)
            if (ok.value.isNotBlank()) {
                Text(ok.value, Modifier.padding(vertical = 6.dp), color = C.Good, fontSize = 12.sp)
            }

            // === 提交问题卡 ===
            CardBox(pad = 14) {
                Text("提交问题", color = C.Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                val catsArr = arr(meta.value, "categories")  // array → 安全解析
                Text("问题类型", color = C.Sub, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Each non-blank category renders as a radio-style row; tapping anywhere on the
                // row selects it.
                for (i in 0 until catsArr.length()) {
                    val c = catsArr.optString(i)
                    if (c.isBlank()) continue
                    val selected = cat.value == c
                    Row(
                        Modifier.fillMaxWidth().clickable { cat.value = c }.padding(vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(if (selected) "●" else "○", color = if (selected) C.Brand else C.Sub, fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(c, color = if (cat.value == c) C.Ink else C.Sub, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Input is capped by rejecting any edit longer than 500 characters. A paste that
                // would reach 501 is dropped whole, not truncated.
                OutlinedTextField(
                    value = content.value,
                    onValueChange = { if (it.length <= 500) content.value = it },
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    label = { Text("请输入你的建议或遇到的问题") },
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = contact.value,
                    onValueChange = { if (it.length <= 60) contact.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("联系方式（选填）") },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // The second argument is !busy, so the button follows the same flag that blocks
                // double submission.
                PrimaryBtn(if (busy.value) "提交中…" else "提交给客服", !busy.value) {
                    // Old messages are cleared first, so a stale success or error does not stay
                    // next to the new attempt.
                    busy.value = true; err.value = ""; ok.value = ""
                    scope.launch {
                        val body = JSONObject()
                            .put("category", cat.value)
                            .put("content", content.value)
                            .put("contact", contact.value)
                        val r = vm.submitFeedback(body)
                        // busy is reset on both paths before returning; otherwise the button would
                        // stay locked.
                        if (!r.ok) { busy.value = false; err.value = r.err ?: "提交失败"; return@launch }
                        busy.value = false; ok.value = "提交成功，客服会尽快处理"
                        // Content and contact are cleared but the category is kept, so a follow-up
                        // issue uses the same type.
                        content.value = ""; contact.value = ""
                        // Refetches so the new item appears under "my feedback"; a failed refetch
                        // replaces the success message area's neighbour err with the load error.
                        load()
                    }
                }
            }

            // === 客服邮箱卡 ===
            val email = jstr(meta.value, "email")
            // The email card is shown only when the response carries a non-blank "email".
            if (email.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                CardBox {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(MIcon.mail, null, tint = C.Info, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("客服邮箱", color = C.Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(4.dp))
                            Text("$email  | 标题请写清问题类型，附截图更便于核对。", color = C.Sub, fontSize = 12.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("我的反馈", color = C.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // An empty list covers both a missing "mine" field and a user with no submissions.
            if (mine.value.length() == 0) {
                EmptyBox("还没有提交过反馈", null)
            } else {
                for (i in 0 until mine.value.length()) {
                    // Entries that are not JSON objects are skipped silently.
                    val row = mine.value.optJSONObject(i) ?: continue
                    CardBox(Modifier.fillMaxWidth().padding(bottom = 8.dp), pad = 14) {
                        // The item content receives replyTo and replyText, which are the states
                        // that control the reply dialog.
                        with(FeedbackColumnContent(row, replyTo, replyText)) { invoke() }
                    }
                }
            }

            // === 常见问题 ===
            val faq = meta.value?.optJSONArray("faq")
            if (faq != null && faq.length() > 0) {
                Spacer(Modifier.height(12.dp))
                Text("常见问题", color = C.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                CardBox(pad = 14) {
                    for (i in 0 until faq.length()) {
                        // FAQ entries may be plain strings or objects. Example:
                        // {"title":"T","answer":"X"} gives q="T", a="X", while "Q?" gives q="Q?"
                        // with no answer.
                        val f = faq.opt(i)  // 兼容字符串或对象
                        val q: String
                        val a: String
                        if (f is JSONObject) {
                            q = f.optString("q").ifBlank { f.optString("title") }
                            a = f.optString("a").ifBlank { f.optString("answer") }
                        } else {
                            q = f?.toString() ?: ""
                            a = ""
                        }
                        // Entries without a question are dropped entirely, even when an answer is
                        // present.
                        if (q.isBlank()) continue
                        Text(q, color = C.Ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        if (a.isNotBlank()) {
                            Spacer(Modifier.height(3.dp))
                            InfoLine(a)
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
            // Bottom spacing so the last FAQ item can scroll clear of the screen edge.
            Spacer(Modifier.height(28.dp))
        }
    }

    // 追加说明 dialog
    replyTo.value?.let { fb ->
        AlertDialog(
            onDismissRequest = { replyTo.value = null },
            confirmButton = {
                FeedbackScreenReplyButton(fb, scope, replyText, replyTo, ok, meta, mine, cat, err)
            },
            dismissButton = { TextButton(onClick = { replyTo.value = null }) { Text("取消") } },
            title = { Text("追加说明") },
            text = {
                OutlinedTextField(
                    value = replyText.value,
                    onValueChange = { if (it.length <= 500) replyText.value = it },
                    modifier = Modifier.fillMaxWidth().height(110.dp),
                    label = { Text("补充说明") },
                )
            },
        )
    }
}

/*
 * Renders a legal-documents page whose content switches on one piece of state: either a document
 * list fetched once when the screen enters composition, or a single opened document. Tapping a
 * list row launches loadLegalDoc in the screen's coroutine scope, with callbacks that store the
 * loaded document or an error message. The header title and back action follow the same state, so
 * clearing the opened document returns to the list without leaving the screen.
 */
// Legal documents: shows the list of documents, or the selected document's text.
@Composable
fun LegalScreen(vm: AppViewModel, onBack: () -> Unit) {
    // This scope is tied to the composable, so loads started from row clicks are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf(JSONArray()) }
    var doc by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf("") }
    // Because it is keyed on Unit, the fetch runs once per entry into composition, not on every
    // recomposition. A failure keeps the empty list and stores the exception message, or a
    // fallback text when the message is null.
    LaunchedEffect(Unit) {
        try {
            list = Http.getJson("/api/legal/list").arr("docs")
        } catch (e: Exception) {
            err = e.message ?: "加载失败"
        }
    }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        // While a document is open, back returns to the list.
        SubPageHeader(if (doc == null) "用户协议与隐私" else doc?.optString("title") ?: "", if (doc != null) { { doc = null } } else onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrLine(err)
            // The value is copied into a local val so the null check can smart-cast; the delegated
            // var doc cannot be smart-cast.
            val shown = doc
            if (shown == null) {
                // An empty list shows the loading text, so a failed or empty fetch leaves that
                // text in place beside the error line.
                if (list.length() == 0) Text("加载中…", Modifier.padding(vertical = 16.dp), color = C.sub, fontSize = 12.sp)
                else CardBox(padding = 0) {
                    for (i in 0 until list.length()) {
                        val d = list.optJSONObject(i) ?: continue
                        val key = d.optString("key")
                        Row(Modifier.fillMaxWidth().clickable {
                            // Any previous error is cleared before the new load, so a stale
                            // message does not linger.
                            err = ""
                            scope.launch { loadLegalDoc(key, { doc = it }, { err = it }) }
                        }.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(d.optString("title"), Modifier.weight(1f), color = C.ink, fontSize = 14.sp)
                            Text("v${d.optString("version")}", color = C.sub, fontSize = 11.sp)
                        }
                        // Dividers go only between rows: with three documents, one follows row 0
                        // and one follows row 1, but none follows row 2.
                        if (i < list.length() - 1) HorizontalDivider(thickness = 0.6.dp, color = C.line)
                    }
                }
            } else CardBox(padding = 16) {
                Text(shown.optString("title"), color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                InfoLine("版本 v${shown.optString("version")} · 生效 ${shown.optString("effective")}")
                Spacer(Modifier.height(12.dp))
                Text(shown.optString("body"), color = C.ink, fontSize = 13.sp, lineHeight = 21.sp)
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/*
 * Shows the user's invite page: it fetches the invite summary once from /api/invite/mine, keeps
 * the JSON in remembered state, and on recomposition switches from a loading line to the full
 * content. The content is the invite code with two clipboard buttons, three counters, and a list
 * of invite records. Both buttons write to the system clipboard and set one shared flag that
 * changes the first button's label. A failed fetch only fills the error line, and data stays null.
 */
/* ================================================================== */
/*  InviteScreen — 邀请好友（码 / 复制邀请文案 / 记录）                */
/* ================================================================== */

@Composable
fun InviteScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The context is captured during composition so the click handlers can fetch the clipboard
    // service later.
    val ctx = LocalContext.current
    // Null means nothing has loaded yet. It also stays null after a failure, so the loading text
    // keeps showing under the error.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // An empty string means there is no error, so there is nothing to show.
    var err by remember { mutableStateOf("") }
    // Either copy button sets this flag, and nothing resets it. Copying the invite message
    // therefore also switches the first button to "已复制".
    var copied by remember { mutableStateOf(false) }

    // The Unit key runs the fetch once per entry into composition. Leaving the screen and coming
    // back fetches again.
    LaunchedEffect(Unit) {
        // If the response is not a JSONObject, parsing throws. The catch handles that like a
        // network failure and shows the exception message, or the fallback when there is none.
        try { data = Http.getJson("/api/invite/mine") }
        catch (e: Exception) { err = e.message ?: "加载失败" }
    }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("邀请好友", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)) {
            ErrLine(err)
            // The loading line is shown whenever data is null, including after a failed load.
            if (data == null) Text("加载中…", Modifier.padding(vertical = 16.dp), color = C.sub, fontSize = 12.sp)
            else {
                // optString gives an empty string when "code" is missing, so the big code text can
                // render blank.
                var code = data?.optString("code") ?: ""

                CardBox(null, 18) {
                    Text("我的邀请码", color = C.sub, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(code, color = C.brand, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GhostBtn(if (copied) "已复制" else "复制邀请码", true) {
                            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // The code is read from data again here rather than from the local
                            // value above; both come from the same field.
                            cb.setPrimaryClip(ClipData.newPlainText("qiyu_invite", data?.optString("code") ?: ""))
                            copied = true
                        }
                        GhostBtn("复制邀请文案", true) {
                            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val inviteCode = data?.optString("code") ?: ""
                            // The code is placed in the middle of the message. With an empty code,
                            // the sentence keeps an empty gap where the code would be.
                            var text = "我在 Qiyu，一起认真认识一个人。注册时填我的邀请码 $inviteCode，双方都能拿积分。"
                            cb.setPrimaryClip(ClipData.newPlainText("qiyu_invite", text))
                            copied = true
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                CardBox(null, 16) {
                    Row {
                        Column(Modifier.weight(1f)) {
                            // optInt returns 0 for a missing key or a value that can't be read as
                            // a number, so each counter shows "0" in that case.
                            Text((data?.optInt("invited") ?: 0).toString(), color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text("已邀请", color = C.sub, fontSize = 12.sp)
                        }
                        Column(Modifier.weight(1f)) {
                            Text((data?.optInt("rewarded") ?: 0).toString(), color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text("已奖励", color = C.sub, fontSize = 12.sp)
                        }
                        Column(Modifier.weight(1f)) {
                            // The type here is nullable, but data is non-null in this branch, so
                            // the text is always a number and never "null".
                            Text(data?.optInt("points_earned").toString(), color = C.brand, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text("获得积分", color = C.sub, fontSize = 12.sp)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                Text("邀请记录", color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // Records are read by index. Entries that are not JSON objects are skipped through
                // continue below.
                val items = arr(data, "items")
                // An empty list shows a placeholder card instead of the records card.
                if (items.length() == 0) EmptyBox("还没有邀请记录", "好友完善资料后奖励会自动到账")
                else {
                    CardBox(null, 14) {
                        for (i in 0 until items.length()) {
                            val record = items.optJSONObject(i) ?: continue
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                Column(Modifier.weight(1f)) {
                                    var name = record.optString("nickname")
                                    // A missing or blank nickname falls back to a generic friend
                                    // label.
                                    if (name.isBlank()) name = "好友"
                                    Text(name, color = C.ink, fontSize = 13.sp)
                                    // The city is appended only when it is not blank. For example,
                                    // when "3天前" and city "上海" give "3天前 · 上海", and a blank city
                                    // leaves just "3天前".
                                    val detail = record.optString("when") + (if (record.optString("city").isNotBlank()) " · ${record.optString("city")}" else "")
                                    Text(detail, color = C.sub, fontSize = 11.sp)
                                }
                                // Only the exact status "rewarded" shows points; any other or
                                // missing status shows the pending label. For example, points 50
                                // renders "+50" in the brand colour.
                                var rewarded = record.optString("status") == "rewarded"
                                var res = if (rewarded) "+${record.optInt("points")}" else "待完善"
                                var resColor = if (rewarded) C.brand else C.sub
                                Text(res, color = resColor, fontSize = 13.sp)
                            }
                        }
                    }
                }
                // This spacer keeps the last card clear of the bottom edge when the page is
                // scrolled to the end.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/*
 * Renders the account deactivation page: a warning card, an optional reason field, a password
 * field and a confirm button, all kept in state remembered by this composable. Pressing the button
 * only opens a confirmation dialog. Confirming in that dialog launches a coroutine that calls
 * vm.deactivate with the reason and writes any failure text into err, which ErrLine shows above
 * the form.
 */
// ────────────────────────────────────────────────────────────
// 注销账号
// ────────────────────────────────────────────────────────────

@Composable
fun DeactivateScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The scope is tied to this composable, so a deactivate call still running is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var pwd by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // True while the confirmation dialog is showing. The main button sets it, and every dialog
    // button and dismissal clears it.
    var ask by remember { mutableStateOf(false) }
    // Holds the failure text shown by ErrLine. It is only ever assigned an error message, so after
    // a failure it keeps the last message.
    var err by remember { mutableStateOf("") }
    // Set just before the request starts and cleared after it ends. While it is true, the button
    // is disabled and its label changes.
    var busy by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("注销账号", onBack)
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            CardBox(padding = 16) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Text("注销后账号不可恢复", fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(vertical = 16.dp))
                    Text("未完成的预约和订单", fontSize = 14.sp)
                    Text("余额和积分", fontSize = 14.sp)
                    Text("账户绑定关系", fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            ErrLine(err)
            CardBox(padding = 16) {
                Column {
                    Text("你的注销原因？", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(8.dp))
                    // The reason is optional: an empty string is passed to vm.deactivate
                    // unchanged.
                    OutlinedTextField(value = reason, onValueChange = { reason = it }, modifier = Modifier.fillMaxWidth(), minLines = 3, placeholder = { Text("请简要说明原因（选填）", fontSize = 13.sp) })
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(pwd, { pwd = it }, Modifier.fillMaxWidth(), label = { Text("当前密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, shape = RoundedCornerShape(8.dp))
                    Spacer(Modifier.height(28.dp))
                    // This click does not call the view model. It only raises the dialog, so
                    // deactivation always needs a second confirmation.
                    Button(
                        onClick = { ask = true },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        shape = RoundedCornerShape(4.dp)
                    ) { Text(if (busy) "注销中..." else "确认注销账号", fontSize = 16.sp) }
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }

    // The dialog is drawn outside the scrolling column, so it appears over the whole screen rather
    // than inside the form.
    if (ask) {
        AlertDialog(
            onDismissRequest = { ask = false },
            confirmButton = {
                TextButton(onClick = { ask = false; busy = true
                    scope.launch {
                        try {
                            // The call suspends inside the launched coroutine, so the UI stays
                            // responsive while it waits.
                            val r = vm.deactivate(reason)
                            // A null result and a result whose success flag is missing or false
                            // are both treated as failure.
                            if (r?.optBoolean("success") != true) {
                                // The server's error string is used when present; a missing key or
                                // a null result falls back to the default message.
                                err = r?.optString("error", "注销失败") ?: "注销失败"
                            }
                        } catch (e: Exception) { err = e.message ?: "注销失败" }
                        // This runs after both the normal path and the caught exception, so the
                        // button is re-enabled whatever the outcome.
                        busy = false
                    }
                }) { Text("确认注销") }
            },
            dismissButton = { TextButton(onClick = { ask = false }) { Text("取消") } },
            title = { Text("确认注销？") },
            text = { Text("注销后账号不可恢复，所有数据将被清除。") }
        )
    }
}

/*
 * Each function either returns the current value of a Compose MutableState or replaces it, with no
 * check or other side effect, so caller and composable share the very cell passed in. The
 * functions differ only in the cell's value type: String, Boolean, JSONObject or JSONArray, the
 * last two also in nullable forms. Since MutableState is snapshot state, a write here makes
 * composables that read the same cell recompose with the new value. No call order is required; a
 * read before any write returns the value the cell was created with.
 */
// Helpers that read and write the Compose state cells used by the more-screens composables.
fun readDeactivateScreen115(state: MutableState<String>): String {
    // Reading value during composition registers the caller as an observer of this cell, so it
    // recomposes when a writer replaces the value.
    return state.value
}

fun readDeactivateScreen118(state: MutableState<String>): String {
    return state.value
}

private fun readDeactivateScreen121(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeDeactivateScreen122(state: MutableState<Boolean>, value: Boolean) {
    // The Boolean is stored directly, so a toggle is up to the caller, which must pass the negated
    // current value.
    state.value = value
}

private fun readDeactivateScreen124(state: MutableState<String>): String {
    return state.value
}

fun readDeactivateScreen127(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeDeactivateScreen128(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only the reference is stored, so later put() calls on the same JSONObject change no state and
 * trigger no recomposition; a new object must be passed.
 */
private fun writeProfileEditScreen2(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

fun writeProfileEditScreen5(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeProfileEditScreen8(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen17(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen20(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen23(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen26(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen29(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen32(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen35(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The nullable type lets null be stored like any other value, so readers of this cell must handle
 * the null case.
 */
private fun writeFeedbackScreen50(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun writeFeedbackScreen53(state: MutableState<JSONArray>, value: JSONArray) {
    state.value = value
}

fun writeFeedbackScreen56(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeFeedbackScreen59(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeFeedbackScreen65(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeFeedbackScreen68(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeFeedbackScreen71(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeFeedbackScreen74(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun writeFeedbackScreen77(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * As with JSONObject cells, mutating the stored JSONArray in place is not observed; only assigning
 * another array, or null, is.
 */
private fun writeLegalScreen88(state: MutableState<JSONArray?>, value: JSONArray?) {
    state.value = value
}

fun writeLegalScreen91(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun writeLegalScreen94(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeInviteScreen103(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun writeInviteScreen106(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The whole string is replaced in one assignment, so any edit must be applied to the text before
 * it is passed in.
 */
fun writeDeactivateScreen116(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeDeactivateScreen119(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeDeactivateScreen125(state: MutableState<String>, value: String) {
    state.value = value
}
