/*
 * Renders the privacy settings page: three switches backed by the view model's privacy JSON, two
 * policy link rows that open LegalScreen, and support and account-deactivation rows that open
 * dialogs; confirming the latter opens DeactivateScreen. On first composition it asks the view
 * model to load privacy settings. The collected state drives each switch, and each toggle sends a
 * one-key JSON object to savePrivacy. Dialog and page visibility live in remembered flags local to
 * this composition, so they reset to hidden when the screen leaves composition. SwitchRow and
 * LinkRow are row layouts shared by the cards and other screens.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

import org.json.JSONObject

/** 隐私与安全：三个开关 + 联系客服 + 注销。 */
@Composable
fun PrivacyScreen(vm: AppViewModel, onBack: () -> Unit) {
    // privacy is null until loaded. Every read below falls back to a per-key default, so before
    // data arrives, or when a key is absent, hide_active shows off and both notify flags show on.
    val privacy by vm.privacy.collectAsState()
    var showDeactivate by remember { mutableStateOf(false) }
    var showSupport by remember { mutableStateOf(false) }
    var showLegal by remember { mutableStateOf(false) }
    var deactivating by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once per entry into composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadPrivacy() }
    // The legal rows and the deactivate dialog's confirm open their full pages in place of this
    // one.
    if (showLegal) { LegalScreen(vm) { showLegal = false }; return }
    if (deactivating) { DeactivateScreen(vm) { deactivating = false }; return }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SubPageHeader("隐私与安全", onBack)
        Column(Modifier.padding(horizontal = 16.dp)) {
            CardBox(Modifier, 0) {
                SwitchRow("隐藏活跃时间", "别人看不到你「刚刚活跃」",
                    privacy?.optBoolean("hide_active", false) ?: false) {
                    // Only the toggled key is sent; turning this on sends {"hide_active":true}.
                    // The switch position is read from privacy, so it moves on screen only once
                    // the view model's state reflects the change.
                    vm.savePrivacy(JSONObject().put("hide_active", it))
                }
                HairlineDivider()
                SwitchRow("匹配通知", "互相喜欢时提醒你",
                    privacy?.optBoolean("match_notify", true) ?: true) {
                    vm.savePrivacy(JSONObject().put("match_notify", it))
                }
                HairlineDivider()
                SwitchRow("新消息通知", "有人给你发消息时提醒",
                    privacy?.optBoolean("msg_notify", true) ?: true) {
                    vm.savePrivacy(JSONObject().put("msg_notify", it))
                }
            }
            Spacer(Modifier.height(14.dp))
            CardBox(Modifier, 16) {
                LinkRow("隐私政策", "", onClick = { showLegal = true })
                HairlineDivider()
                LinkRow("用户协议", "", onClick = { showLegal = true })
            }
            Spacer(Modifier.height(14.dp))
            CardBox(Modifier, 0) {
                LinkRow("联系客服", "15 个工作日内答复", onClick = { showSupport = true })
                HairlineDivider()
                LinkRow("注销账号", "不可恢复", onClick = { showDeactivate = true })
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Both dialogs are emitted after the scrolling column, so they overlay it. Tapping outside or
    // pressing the button only clears the flag.
    if (showSupport) AlertDialog(
        onDismissRequest = { showSupport = false },
        confirmButton = { TextButton(onClick = { showSupport = false }) { Text("好的") } },
        title = { Text("联系客服") },
        text = { Text("客服邮箱：support@app.example\n我们会在 15 个工作日内答复。") },
        containerColor = C.card
    )
    if (showDeactivate) AlertDialog(
        onDismissRequest = { showDeactivate = false },
        confirmButton = { TextButton(onClick = { showDeactivate = false; deactivating = true }) { Text("注销", color = C.brand) } },
        dismissButton = { TextButton(onClick = { showDeactivate = false }) { Text("取消") } },
        title = { Text("确认注销账号？") },
        text = { Text("注销后无法恢复，配对关系也会受影响。") },
        containerColor = C.card
    )
}

@Composable
internal fun SwitchRow(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all remaining width, so long titles wrap instead of
        // pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, fontSize = 14.sp)
            Text(sub, color = C.sub, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // A controlled switch: it shows the checked value passed in and reports taps through
        // onChange without changing itself.
        Switch(
            checked, onChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = C.brand)
        )
    }
}

@Composable
internal fun LinkRow(title: String, value: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, fontSize = 14.sp)
            // 副标题为空时不显示
            if (!value.isNullOrBlank()) {
                // After the isNullOrBlank check, value is smart-cast to a non-null String for Text.
                Text(value, color = C.sub, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
        // The chevron is drawn on every LinkRow, whether or not a subtitle is shown.
        Text("›", color = C.sub, fontSize = 16.sp)
    }
}
