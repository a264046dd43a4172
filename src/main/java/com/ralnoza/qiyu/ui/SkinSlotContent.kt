/*
 * Renders one skin slot as a titled two-column grid of cards built from JSON entries, highlighting
 * the applied skin and letting the user apply an unlocked one. Tapping a card posts the slot and
 * skin key to the apply endpoint, and that call's callback records the choice in SkinStore, shows
 * a toast and bumps the shared refresh counter.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.apiPost
import org.json.JSONObject

@Composable
internal fun ColumnScope.SkinSlotContent(
    slotName: String,
    slot: String,
    applied: MutableState<JSONObject?>,
    list: List<JSONObject>,
    vm: AppViewModel,
    refresh: MutableState<Int>
) {
    Text(slotName, color = C.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
    // optString gives an empty string for a missing key, so cur is empty when nothing is applied
    // or applied is null.
    val cur = applied.value?.optString(slot) ?: ""
    Spacer(Modifier.height(8.dp))
    // 缩略卡片网格
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // chunked(2) splits the list into rows of two, so five skins give rows of 2, 2 and 1.
        list.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { s ->
                    val skey = s.optString("key")
                    val locked = !s.optBoolean("unlocked")
                    // A card counts as active if flagged, if its key equals cur, or if its key
                    // without the slot prefix does: slot "theme" with skey "theme_dark" matches
                    // cur "dark".
                    val active = s.optBoolean("active") || skey == cur || skey.removePrefix("${slot}_") == cur
                    Box(
                        Modifier.weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (active) C.brand else C.brandSoft)
                            .clickable(enabled = !locked && !active) {
                                val body = JSONObject().put(slot, skey)
                                apiPost(vm, "/api/skins/apply", body) {
                                    SkinStore.set(slot, skey)
                                    vm.toast("已切换${slotName}")
                                    // Incrementing refresh changes observed state, giving the
                                    // caller a signal to reload.
                                    refresh.value = refresh.value + 1
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 9.dp)
                    ) {
                        Column(verticalArrangement = Arrangement.Top) {
                            Text(s.optString("name"), color = if (active) Color.White else C.ink, fontSize = 12.sp)
                            Text(if (locked) "未解锁" else s.optString("desc"),
                                color = if (active) Color.White.copy(alpha = 0.85f) else C.sub, fontSize = 10.sp, lineHeight = 14.sp)
                        }
                    }
                }
                // A lone last card keeps half width because this weighted spacer fills the empty
                // column.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
