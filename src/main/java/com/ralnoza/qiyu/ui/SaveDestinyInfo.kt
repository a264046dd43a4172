/*
 * Saves the birth details to the server, reloads the user through the view model and moves
 * onboarding to the prefs step. Errors go to the error state, with a date-format hint as the
 * default message, and busy is cleared either way.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.vm.AppViewModel
import org.json.JSONObject

internal suspend fun saveDestinyInfo(
    vm: AppViewModel,
    birthDateState: MutableState<String>,
    birthTimeState: MutableState<String>,
    birthCityState: MutableState<String>,
    stepState: MutableState<String>,
    errState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        val j = JSONObject()
        if (readBirthDate(birthDateState).isNotBlank()) j.put("birth_date", readBirthDate(birthDateState).trim())
        if (readBirthTime(birthTimeState).isNotBlank()) j.put("birth_time", readBirthTime(birthTimeState).trim())
        else j.put("clear_time", true)
        // The city is always sent, trimmed, even when it is empty.
        j.put("birth_city", readBirthCity(birthCityState).trim())
        Http.put("/api/me/destiny", j)
        vm.loadMe()
        setStep(stepState, "prefs")
    } catch (e: Exception) {
        setErr(errState, e.message ?: "保存失败，请检查日期格式")
    } finally {
        setBusy(busyState, false)
    }
}
