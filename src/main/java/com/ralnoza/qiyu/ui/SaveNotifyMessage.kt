/*
 * Saves the msg_notify setting (PrivacyScreen's key) by putting a one-key JSON body to the privacy
 * endpoint, then uses applyProfileEdit to load the server's reply into the local profile states.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState

import com.ralnoza.qiyu.net.Http

import org.json.JSONObject

internal suspend fun saveNotifyMessage(
    notifyMessage: Boolean,
    me: MutableState<JSONObject?>,
    nickname: MutableState<String>, gender: MutableState<String>, seek: MutableState<String>,
    city: MutableState<String>, bio: MutableState<String>, birthDate: MutableState<String>,
    birthTime: MutableState<String>, birthCity: MutableState<String>, err: MutableState<String>,
) {
    try {
        val updated = Http.put("/api/me/privacy", JSONObject().put("msg_notify", notifyMessage))
        applyProfileEdit(me, nickname, gender, seek, city, bio, birthDate, birthTime, birthCity, updated.optJSONObject("user"))
    } catch (e: Exception) {
        // Any exception, including one thrown inside applyProfileEdit, ends here, and err gets its
        // message or a fallback text.
        err.value = e.message ?: "保存失败"
    }
}
