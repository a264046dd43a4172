/*
 * Posts the deactivation request with the fixed confirmation phrase and the trimmed reason, then
 * logs out; any exception's message goes to err, and busy is cleared either way.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState

import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.vm.AppViewModel

import org.json.JSONObject

private class DeactivateScreenDeactivateTask(
    private val vm: AppViewModel,
    private val reason: MutableState<String>,
    private val err: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val body = JSONObject().put("confirm", "注销账号").put("reason", reason.value.trim())
            Http.post("/api/me/deactivate", body)
            // Runs only if post returned without throwing.
            vm.logout()
        } catch (e: Exception) {
            err.value = e.message ?: "注销失败"
        } finally {
            busy.value = false
        }
    }
}
