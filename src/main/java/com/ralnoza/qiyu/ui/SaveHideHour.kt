/*
 * Sends the hide_hour privacy flag to the server as a one-key JSON body, then passes the returned
 * user object to applyProfileEdit, which refreshes the profile states from it.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState

import com.ralnoza.qiyu.net.Http

import org.json.JSONObject

internal suspend fun saveHideHour(
    hideHour: Boolean,
    me: MutableState<JSONObject?>,
    nickname: MutableState<String>, gender: MutableState<String>, seek: MutableState<String>,
    city: MutableState<String>, bio: MutableState<String>, birthDate: MutableState<String>,
    birthTime: MutableState<String>, birthCity: MutableState<String>, err: MutableState<String>,
) {
    try {
        val updated = Http.put("/api/me/privacy", JSONObject().put("hide_hour", hideHour))
        applyProfileEdit(me, nickname, gender, seek, city, bio, birthDate, birthTime, birthCity, updated.optJSONObject("user"))
    } catch (e: Exception) {
        // Errors go to err, with fallback text when the exception message is null.
        err.value = e.message ?: "保存失败"
    }
}
