/*
 * Holds the applied bubble, font and board keys as Compose state, so readers recompose when a key
 * changes. The keys are filled from a JSON payload or set per slot, and the font family is derived
 * from the font key. Outside writes go only through set, which ignores blank keys and normalises
 * the rest to carry the slot prefix.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily

import org.json.JSONObject

/**
 * 皮肤快照：保存气泡、字体、背景各槽当前 applied 的 key，供全局渲染使用。
 */
object SkinStore {
    var bubbleKey by mutableStateOf("bubble_default")
        private set

    /** 例如 `"font_default"` / `"font_hand"` */
    var fontKey by mutableStateOf("font_default")
        private set

    var boardKey by mutableStateOf("board_default")
        private set

    /** 接收 applied 各槽；空白时取 `slot_default`，未带前缀时补 `slot_`。 */
    private fun normalize(slot: String, raw: String): String {
        val s = raw.trim()
        if (s.isBlank()) return "${slot}_default"
        // Example: normalize("bubble", " star ") trims to "star" and returns "bubble_star", while
        // "bubble_star" passes through unchanged.
        return if (!s.startsWith("${slot}_")) "${slot}_$s" else s
    }

    /** 读取 json 中 applied 的各槽并写入。 */
    fun load(d: JSONObject?) {
        // A null payload, or one with no applied object, leaves every key unchanged; a missing
        // slot yields a blank string, which set ignores.
        val applied = d?.optJSONObject("applied") ?: return
        set("bubble", applied.optString("bubble"))
        set("font", applied.optString("font"))
        set("board", applied.optString("board"))
    }

    /** [slot] 用于无前缀时补全；例如 `"bubble_star"` → 按 slot=bubble 再归一。 */
    fun set(slot: String, key: String) {
        if (key.isBlank()) return
        // A slot name other than these three changes nothing.
        when (slot) {
            "bubble" -> bubbleKey = normalize("bubble", key)
            "font" -> fontKey = normalize("font", key)
            "board" -> boardKey = normalize("board", key)
        }
    }

    /** `fontKey == "font_hand"` 时用 Cursive，否则用默认字体。 */
    val fontFamily: FontFamily
        get() = if (fontKey == "font_hand") {
            FontFamily.Cursive
        } else {
            FontFamily.Default
        }
}
