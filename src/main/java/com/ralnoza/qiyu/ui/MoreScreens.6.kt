/*
 * Renders the account deactivation page: a warning card, an optional reason field, a password
 * field and a confirm button, all kept in state remembered by this composable. Pressing the button
 * only opens a confirmation dialog. Confirming in that dialog launches a coroutine that calls
 * vm.deactivate with the reason and writes any failure text into err, which ErrLine shows above
 * the form.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.launch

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
