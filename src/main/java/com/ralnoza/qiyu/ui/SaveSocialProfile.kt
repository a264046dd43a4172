/*
 * Sends the social profile form to the server, refreshes the view model's user data, then moves
 * onboarding to the destiny step. Any exception is shown through the error state instead, and busy
 * is cleared whether or not the request succeeds.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.vm.AppViewModel
import org.json.JSONObject

internal suspend fun saveSocialProfile(
    vm: AppViewModel,
    nicknameState: MutableState<String>,
    genderState: MutableState<String>,
    seekState: MutableState<String>,
    cityState: MutableState<String>,
    bioState: MutableState<String>,
    avatarState: MutableState<String>,
    stepState: MutableState<String>,
    errState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        val j = JSONObject()
            .put("nickname", readNickname(nicknameState).trim())
            .put("gender", readGender(genderState))
            .put("seek_gender", readSeek(seekState))
            .put("city", readCity(cityState).trim())
            .put("bio", readBio(bioState))
        // The avatar key is left out when blank, while the other fields are always sent even if
        // empty.
        if (readAvatar(avatarState).isNotBlank()) j.put("avatar", readAvatar(avatarState))
        Http.put("/api/me/social", j)
        // This runs only after the PUT returns without throwing, so a failed save never changes
        // the step.
        vm.loadMe()
        setStep(stepState, "destiny")
    } catch (e: Exception) {
        setErr(errState, e.message ?: "保存失败")
    } finally {
        setBusy(busyState, false)
    }
}
