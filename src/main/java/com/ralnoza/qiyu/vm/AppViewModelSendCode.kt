/*
 * Requests a code for the phone. onDone receives demo_code when it is non-blank, and null
 * otherwise or on any exception.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

suspend fun AppViewModel.sendCodeTask(phone: String, onDone: (String?)->Unit) {
    try {
        val r = Http.post("/api/auth/send_code", JSONObject().put("phone", phone))
        onDone(r.optString("demo_code").takeIf { it.isNotBlank() })
    } catch (e: Exception) { onDone(null); toast(e.message ?: "发送失败") }
}
