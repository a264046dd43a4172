/*
 * Sends a PUT with {"skip": true}, reloads the profile, then sets step to "prefs".
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.vm.AppViewModel
import org.json.JSONObject

/** 跳过该步骤，刷新个人资料后进入偏好设置；无论成败都会结束忙碌状态。 */
suspend fun skipDestiny(
    vm: AppViewModel,
    step: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        try {
            Http.put("/api/me/destiny", JSONObject().put("skip", true))
            vm.loadMe()
            step.value = "prefs"
        } catch (e: Exception) {
            // If the PUT or loadMe throws, step keeps its old value and err shows the message.
            err.value = e.message ?: "操作失败"
        }
    } finally {
        busy.value = false
    }
}
