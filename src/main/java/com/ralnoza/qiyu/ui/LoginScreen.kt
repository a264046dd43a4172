/*
 * Phone login: phone number, a send-code button whose demo code (when the server returns one)
 * fills the code field, the code, an optional invite code and the login button, which shows the
 * view model's busy state.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

@Composable
fun LoginScreen(vm: AppViewModel) {
    val s by vm.state.collectAsState()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(C.bg).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(72.dp))
        Text("Qiyu", color = C.ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Text("手机号登录，新号码自动注册", color = C.sub, fontSize = 12.5.sp, modifier = Modifier.padding(top = 6.dp))
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("手机号") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("验证码") }, singleLine = true,
                modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Spacer(Modifier.width(10.dp))
            // The server's demo code, when it sends one, is written straight into the code field.
            GhostBtn(if (sending) "发送中…" else "获取验证码", enabled = !sending) {
                sending = true
                vm.sendCode(phone) { demoCode -> sending = false; if (!demoCode.isNullOrBlank()) code = demoCode }
            }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(value = invite, onValueChange = { invite = it }, label = { Text("邀请码（选填）") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
        Spacer(Modifier.height(20.dp))
        PrimaryBtn("登录", enabled = !s.busy) { vm.login(phone, code, invite) }
    }
}
