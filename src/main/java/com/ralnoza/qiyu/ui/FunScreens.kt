/*
 * Shared Compose building blocks: two button styles, error and info text lines, and null-tolerant
 * JSON lookups. All colours except the error red come from the theme object C. The JSON extensions
 * let callers chain lookups on a possibly null object without explicit null checks.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-width 44dp button. When disabled the label stays (callers put their own busy text in it),
 * with the container switching to brandSoft.
 */
@Composable
fun PrimaryBtn(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(44.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = C.brand, disabledContainerColor = C.brandSoft)
    ) { Text(text, fontWeight = FontWeight.W600, color = C.inkSoft) }
}

/**
 * Sized to its content at 40dp high. As in PrimaryBtn, the label stays visible when disabled, and
 * only the container changes to C.line.
 */
@Composable
fun GhostBtn(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = enabled,
        modifier = Modifier.height(40.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = C.brandSoft, disabledContainerColor = C.line)
    ) { Text(text, color = C.brand, fontSize = 13.sp) }
}

/**
 * A blank string, empty or whitespace only, renders nothing, so callers can always pass their
 * error text and it takes no space until it holds something.
 */
@Composable
fun ErrLine(text: String) { if (text.isNotBlank()) Text(text, color = Color(0xFFB4453C), fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp)) }

@Composable
fun InfoLine(text: String) { Text(text, color = C.sub, fontSize = 12.sp, lineHeight = 18.sp) }

@Composable
internal fun LoadingLine() = Text("加载中…", color = C.sub, fontSize = 12.sp, modifier = Modifier.padding(vertical = 16.dp))

/**
 * A null receiver, a missing key, or a value that is not an object all yield null.
 */
internal fun JSONObject?.obj(key: String): JSONObject? = this?.optJSONObject(key)
/**
 * Never returns null. A null receiver or a missing key gives a new empty JSONArray, so callers can
 * loop over the result without checks.
 */
fun JSONObject?.arr(key: String): org.json.JSONArray = this?.optJSONArray(key) ?: org.json.JSONArray()

// Maps a five-element name to its trait label; anything else is "平衡型"
fun traitOf(w: String): String = when (w.trim()) { "金" -> "果断型"; "木" -> "生长型"; "水" -> "灵活型"; "火" -> "热情型"; "土" -> "沉稳型"; else -> "平衡型" }
