/*
 * Renders the skin centre screen: on first composition it asks load to fill a JSON state, shows a
 * loading line until that state is non-null, then lists the skins array under three fixed slot
 * groups. Each row reads the unlocked and active flags from its JSON object to pick its label and
 * whether it can be tapped. A tap sets a shared busy flag and launches switchSkin in the screen's
 * coroutine scope, handing it the data, error and busy states so its result reaches the UI only
 * through them.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

// ════════════════════════════════════════════════════════════════
// 皮肤中心
// ════════════════════════════════════════════════════════════════

@Composable
fun SkinScreen(vm: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet; the body below shows the loading line until it is set.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf("") }
    // Shared by all rows: while it is true every row's canUse is false, so only one switch can be
    // started at a time.
    val busy = remember { mutableStateOf(false) }

    // Keyed on Unit, so load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { skinScreenLoad(data, err) }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("装扮中心", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrLine(err.value)
            val skins = arr(data.value, "skins")
            if (data.value == null) {
                LoadingLine()
            } else {
                // 按 slot 分组展示
                val groups = listOf("bubble" to "聊天气泡", "font" to "聊天字体", "board" to "背景板")
                // Only these three slot values are shown; a skin whose slot matches none of them
                // is never listed.
                for ((slot, label) in groups) {
                    Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = C.ink)
                    Spacer(Modifier.height(8.dp))
                    CardBox(Modifier.fillMaxWidth().padding(bottom = 14.dp), pad = 12) {
                        var any = false
                        val len = skins.length()
                        // Each group scans the whole array and keeps the entries whose slot equals
                        // its own, so three groups make three passes; entries that are not JSON
                        // objects are skipped.
                        for (i in 0 until len) {
                            val s = skins.optJSONObject(i) ?: continue
                            if (s.optString("slot") != slot) continue
                            any = true
                            val unlocked = s.optBoolean("unlocked")
                            val active = s.optBoolean("active")
                            // For example, unlocked true, active false and busy false give a
                            // tappable row; the active skin, a locked one, or any row while a
                            // switch is running is disabled.
                            val canUse = unlocked && !active && !busy.value
                            // Remembered per scope, slot and skin object so the lambda stays the
                            // same across recompositions; busy is set before the launch so every
                            // row is disabled at once.
                            val use = remember(scope, slot, s) {
                                {
                                    busy.value = true
                                    scope.launch {
                                        switchSkin(slot, s, data, err, busy)
                                    }
                                    Unit
                                }
                            }
                            Row(
                                Modifier.fillMaxWidth().clickable(enabled = canUse) {
                                    use()
                                }.padding(vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(s.optString("name"), fontSize = 14.sp, color = if (unlocked) C.ink else C.sub)
                                        if (active) {
                                            Spacer(Modifier.size(6.dp))
                                            Pill("使用中", C.brand, C.brandSoft)
                                        }
                                    }
                                    Text(s.optString("desc"), fontSize = 12.sp, color = C.sub)
                                }
                                when {
                                    !unlocked -> Text("未解锁", fontSize = 12.sp, color = C.sub)
                                    active -> {}
                                    else -> Text("切换", fontSize = 13.sp, color = C.brand)
                                }
                            }
                            if (any) HorizontalDivider(color = C.line, thickness = 0.6.dp)
                        }
                        // Shown when no entry matched this slot, including when the array is
                        // empty.
                        if (!any) InfoLine("暂无该类型装扮")
                    }
                }
                CardBox {
                    Text("装扮解锁后可随时切换", fontSize = 12.sp, color = C.sub)
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
