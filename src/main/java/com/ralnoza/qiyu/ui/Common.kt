/*
 * Small building blocks shared by the screens: cards, headers, empty states, tags, network images,
 * form rows and inputs, and the chat header/input pieces. Colours come from the theme object C.
 * Network images load through the app's OkHttp client on the IO dispatcher and show a plain
 * placeholder while the url is blank, loading, or failed.
 */
package com.ralnoza.qiyu.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// 不带 C. 前缀使用的颜色
val Brand = C.brand
val Pink = Color(0xFFD8668A)
val MutedText = C.sub

/** The plain-call forms of the JSON lookups in FunScreens.kt: obj(o, k) is o.obj(k). */
internal fun obj(o: JSONObject?, key: String): JSONObject? = o.obj(key)
internal fun arr(o: JSONObject?, key: String): org.json.JSONArray = o.arr(key)

/**
 * White rounded card; content is a Column. `pad` and `padding` are the same inner padding in dp
 * (callers use both names); a null modifier means none.
 */
@Composable
fun CardBox(modifier: Modifier? = null, padding: Int = 16, pad: Int = padding, content: @Composable ColumnScope.() -> Unit) {
    Column(
        (modifier ?: Modifier).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(C.card)
            .border(0.6.dp, C.line, RoundedCornerShape(14.dp)).padding(pad.dp),
        content = content,
    )
}

@Composable
fun ColumnCard(content: @Composable ColumnScope.() -> Unit) = CardBox(padding = 14, content = content)

/**
 * Sub-page top bar: back arrow, title, and an optional text action on the right. The action's
 * label and click go by three names (rightText / right / actionLabel, onRight / onAction); it is
 * shown only when both a label and a click are given.
 */
@Composable
fun SubPageHeader(
    title: String,
    onBack: () -> Unit,
    rightText: String? = null,
    right: String? = rightText,
    actionLabel: String? = right,
    onRight: (() -> Unit)? = null,
    onAction: (() -> Unit)? = onRight,
) {
    Row(Modifier.fillMaxWidth().background(C.card).padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { ChatBackIcon() }
        Text(title, Modifier.weight(1f), color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        if (actionLabel != null && onAction != null) TextButton(onClick = onAction) { Text(actionLabel, color = C.brand, fontSize = 13.sp) }
    }
}

/** Scaffold with a SubPageHeader on top; content receives the inner padding. */
@Composable
fun FunScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    Scaffold(topBar = { SubPageHeader(title, onBack) }, containerColor = C.bg, content = content)
}

/** Like FunScaffold, with a bottom bar (e.g. a save button). */
@Composable
fun AppScaffold(title: String, onBack: () -> Unit, bottom: @Composable () -> Unit, content: @Composable () -> Unit) {
    Scaffold(
        topBar = { SubPageHeader(title, onBack) },
        bottomBar = { Box(Modifier.background(C.card).padding(16.dp)) { bottom() } },
        containerColor = C.bg,
    ) { inner -> Box(Modifier.padding(inner)) { content() } }
}

/** Tab-level title with an optional subtitle and actions on the right. */
@Composable
fun PageTitle(title: String, subtitle: String?, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 8.dp, top = 14.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = C.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        actions()
    }
}

@Composable
fun Header(title: String, subtitle: String) {
    Column {
        Text(title, color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = C.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

/** Empty-state placeholder: a title and an optional hint. */
@Composable
fun EmptyBox(title: String, subtitle: String?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = C.sub, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
    }
}

/** Small rounded tag; fg is the text colour, bg the fill. */
@Composable
fun Pill(text: String, fg: Color = C.brand, bg: Color = C.brandSoft) {
    Text(text, fontSize = 10.sp, color = fg, modifier = Modifier.background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 5.dp, vertical = 2.dp))
}

/** Non-blank parts joined with " · " in a small grey line. */
@Composable
fun MetaRow(vararg parts: String) {
    Text(parts.filter { it.isNotBlank() }.joinToString(" · "), color = C.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
}

@Composable
fun HairlineDivider() = HorizontalDivider(thickness = 0.6.dp, color = C.line)

/** Error or plain status line. */
@Composable
fun StatusLine(error: Boolean, msg: String) = if (error) ErrLine(msg) else InfoLine(msg)

@Composable
fun HelperText(text: String) = InfoLine(text)

/** Shown in BaziScreen's card while there is no birth data yet. */
@Composable
fun BaziPlate() {
    Text("还没有八字资料", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    Text("在「编辑资料」里填写出生日期后，会生成你的性格画像和搭配推荐。", color = C.sub, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp))
}

// ─── 网络图片 ──────────────────────────────────────────

/** Bitmap at url, fetched with the app's client on IO; null while blank, loading or failed. */
@Composable
private fun netBitmap(url: String): Bitmap? = produceState<Bitmap?>(null, url) {
    if (url.isNotBlank()) value = withContext(Dispatchers.IO) {
        runCatching {
            Http.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                resp.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
        }.getOrNull()
    }
}.value

@Composable
fun NetImage(url: String, modifier: Modifier) {
    val b = netBitmap(url)
    if (b != null) Image(b.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop)
    else Box(modifier.background(C.brandSoft))
}

/** Round avatar of `size` dp. */
@Composable
fun Avatar(url: String, size: Int) = NetImage(url, Modifier.size(size.dp).clip(CircleShape))

/** Round avatar that shows the name's first character until (or unless) the image loads. */
@Composable
fun Monogram(name: String, avatarUrl: String) {
    Box(Modifier.size(44.dp).clip(CircleShape).background(C.brandSoft), contentAlignment = Alignment.Center) {
        val b = netBitmap(avatarUrl)
        if (b != null) Image(b.asImageBitmap(), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        else Text(name.take(1), color = C.brand, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

object Fmt {
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /** "yyyy-MM-dd HH:mm" → "HH:mm" for today, "MM-dd" otherwise; shorter input is returned as is. */
    fun chatTime(raw: String): String {
        if (raw.length < 16) return raw
        return if (raw.startsWith(day.format(Date()))) raw.substring(11, 16) else raw.substring(5, 10)
    }
}

object MIcon {
    val mail = Icons.Outlined.Email
}

// ─── 表单行与输入 ──────────────────────────────────────

@Composable
fun ToggleLine(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = SwitchRow(label, checked, onChange)

@Composable
fun SwitchLine(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) = SwitchRow(title, subtitle, checked, onChange)

@Composable
fun FilterChipView(label: String, selected: Boolean, onClick: () -> Unit) = Chip(label, selected, onClick)

/** Consent row: checkbox, title and a grey note; a tap anywhere toggles. */
@Composable
fun ToggleRow(title: String, sub: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, { onToggle() }, colors = CheckboxDefaults.colors(checkedColor = C.brand))
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, fontSize = 13.sp)
            Text(sub, color = C.sub, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

@Composable
fun QInput(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String, enabled: Boolean = true) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled,
        label = { Text(label) }, placeholder = { Text(placeholder, color = C.sub) }, shape = RoundedCornerShape(12.dp),
    )
}

@Composable
fun DateInput(label: String, value: String, onChange: (String) -> Unit) = QInput(label, value, onChange, "YYYY-MM-DD")

/** Age box of the filter sheet. */
@Composable
fun RangeInput(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.width(96.dp), label = { Text(label) }, singleLine = true, shape = RoundedCornerShape(12.dp))
}

/** Quick picks for the birth time; "不确定" passes null. */
@Composable
fun TimeQuickPick(onPick: (String?) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("08:00", "12:00", "20:00").forEach { t -> Chip(t, false) { onPick(t) } }
        Chip("不确定", false) { onPick(null) }
    }
}

@Composable
fun QButton(text: String, enabled: Boolean, loading: Boolean, onClick: () -> Unit) = PrimaryBtn(text, enabled && !loading, onClick)

@Composable
fun CheckBadge(selected: Boolean) {
    Box(Modifier.size(16.dp).clip(CircleShape).background(if (selected) C.brand else C.line), contentAlignment = Alignment.Center) {
        if (selected) Text("✓", color = Color.White, fontSize = 10.sp)
    }
}

// ─── 聊天页的小件 ──────────────────────────────────────

@Composable
fun ChatBackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = C.ink)

@Composable
fun ChatReportIcon() = Icon(Icons.Outlined.Warning, "举报", tint = C.sub)

@Composable
fun ChatProfileIcon() = Icon(Icons.Outlined.Person, "资料", tint = C.sub)

@Composable
fun ChatGiftLabel() = Text("礼物", fontSize = 13.sp, color = C.brand)

@Composable
fun ChatInputHint() = Text("说点什么…", fontSize = 13.sp, color = C.sub)

@Composable
fun ChatSendLabel() = Text("发送", fontSize = 14.sp, color = C.brand, fontWeight = FontWeight.Medium)
