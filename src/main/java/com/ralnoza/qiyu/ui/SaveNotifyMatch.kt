/*
 * Updates the match_notify setting (PrivacyScreen's key) through the same privacy endpoint,
 * sending only that key, then lets applyProfileEdit copy the server's returned user object into
 * the profile states.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState

import com.ralnoza.qiyu.net.Http

import org.json.JSONObject

internal suspend fun saveNotifyMatch(
    notifyMatch: Boolean,
    me: MutableState<JSONObject?>,
    nickname: MutableState<String>, gender: MutableState<String>, seek: MutableState<String>,
    city: MutableState<String>, bio: MutableState<String>, birthDate: MutableState<String>,
    birthTime: MutableState<String>, birthCity: MutableState<String>, err: MutableState<String>,
) {
    try {
        val updated = Http.put("/api/me/privacy", JSONObject().put("match_notify", notifyMatch))
        // optJSONObject gives null instead of throwing when the reply lacks a user object.
        applyProfileEdit(me, nickname, gender, seek, city, bio, birthDate, birthTime, birthCity, updated.optJSONObject("user"))
    } catch (e: Exception) {
        err.value = e.message ?: "保存失败"
    }
}
