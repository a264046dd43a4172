/*
 * Renders the body of the account-deactivation card: a reason field, a confirmation-phrase field
 * and the action button. All state lives in MutableState holders passed in by the caller. The
 * button only sets ask to true; the actual request is left to whatever code observes ask.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class DeactivateScreenCardContent(
    private val reason: MutableState<String>,
    private val confirmText: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val ask: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Input longer than 200 characters is ignored
        OutlinedTextField(reason.value, { if (it.length <= 200) reason.value = it }, Modifier.fillMaxWidth().height(90.dp), label = { Text("注销原因（必填）") })
        Spacer(Modifier.height(10.dp))
        // Any text is accepted here; surrounding spaces do no harm because the button check trims
        // them, so " 注销账号 " still enables it.
        OutlinedTextField(confirmText.value, { confirmText.value = it }, Modifier.fillMaxWidth(), label = { Text("请输入：注销账号") }, singleLine = true)
        Spacer(Modifier.height(12.dp))
        // Enabled only once the confirmation phrase is typed exactly
        PrimaryBtn(if (busy.value) "处理中…" else "永久注销", !busy.value && confirmText.value.trim() == "注销账号") { ask.value = true }
    }
}
