/*
 * Saves birth details with PUT /api/me/destiny. It then applies the returned user to every form
 * state, reports success and reloads the view model.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.vm.AppViewModel
import org.json.JSONObject

/** 通过 PUT /api/me/destiny 保存出生信息；出生时间为空时请求清除。 */
internal suspend fun saveBirthInfo(
    vm: AppViewModel,
    birthDate: MutableState<String>,
    birthTime: MutableState<String>,
    birthCity: MutableState<String>,
    me: MutableState<JSONObject?>,
    nickname: MutableState<String>,
    gender: MutableState<String>,
    seekGender: MutableState<String>,
    cityCode: MutableState<String>,
    bio: MutableState<String>,
    ok: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = JSONObject()
        // A blank date is left out of the body rather than sent empty.
        if (birthDate.value.isNotBlank()) body.put("birth_date", birthDate.value.trim())
        // A blank time asks the server to clear it. For example, "  " is blank, so the body gets
        // clear_time=true and no birth_time.
        if (birthTime.value.isNotBlank()) body.put("birth_time", birthTime.value.trim())
        else body.put("clear_time", true)
        // The city is always sent, so a blank value becomes "birth_city":"".
        body.put("birth_city", birthCity.value.trim())
        val resp = Http.put("/api/me/destiny", body)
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
        ok.value = "出生信息已保存"
        vm.loadMe()
    } catch (e: Exception) {
        err.value = e.message ?: "保存失败，请检查日期格式"
    } finally {
        // This runs on both success and failure, so the busy flag is always reset when the call
        // ends.
        busy.value = false
    }
}
