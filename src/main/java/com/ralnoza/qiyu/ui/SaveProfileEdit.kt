/*
 * Saves the social profile with PUT /api/me/social. The returned user goes back into me and the
 * form states through applyProfileEdit, then the view model reloads. busy is released whatever the
 * outcome.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.vm.AppViewModel
import org.json.JSONObject

internal suspend fun saveProfileEdit(
    vm: AppViewModel,
    nickname: MutableState<String>,
    gender: MutableState<String>,
    seekGender: MutableState<String>,
    cityCode: MutableState<String>,
    bio: MutableState<String>,
    me: MutableState<JSONObject?>,
    birthDate: MutableState<String>,
    birthTime: MutableState<String>,
    birthCity: MutableState<String>,
    ok: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only nickname and city are trimmed. Gender, seek_gender and bio are sent exactly as
        // held.
        val body = JSONObject()
            .put("nickname", nickname.value.trim())
            .put("gender", gender.value)
            .put("seek_gender", seekGender.value)
            .put("city", cityCode.value.trim())
            .put("bio", bio.value)
        val resp = Http.put("/api/me/social", body)
        applyProfileEdit(
            me,
            nickname,
            gender,
            seekGender,
            cityCode,
            bio,
            birthDate,
            birthTime,
            birthCity,
            resp.optJSONObject("user"),
        )
        // This is set only after the response has been applied, so a failed request leaves ok
        // unchanged and sets err instead.
        ok.value = "已保存"
        vm.loadMe()
    } catch (e: Exception) {
        err.value = e.message ?: "保存失败"
    } finally {
        busy.value = false
    }
}
