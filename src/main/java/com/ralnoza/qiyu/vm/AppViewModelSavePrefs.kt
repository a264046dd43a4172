/*
 * Sends the user's match preferences to the server with a PUT, then copies them into the view
 * model state, shows a confirmation toast and calls onDone. Any failure only shows the error
 * message.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.model.MatchPrefs
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

suspend fun AppViewModel.savePrefsTask(
    ageMin: Int,
    ageMax: Int,
    cityPriority: Boolean,
    useLunar: Boolean,
    useSolar: Boolean,
    lunarWeight: Int,
    onDone: () -> Unit
) {
    try {
        // The ages are clamped to 18..99 and the weight to 0..100 for the request, so an ageMin of
        // 10 is sent as 18 and a weight of 150 as 100.
        val body = JSONObject()
            .put("age_min", ageMin.coerceIn(18, 99))
            .put("age_max", ageMax.coerceIn(18, 99))
            .put("city_priority", cityPriority)
            .put("use_bazi", useLunar)
            .put("use_astro", useSolar)
            .put("weight_bazi", lunarWeight.coerceIn(0, 100))
        Http.put("/api/me/prefs", body)
        // State changes only after the PUT returns without throwing.
        update {
            it.copy(
                prefs = MatchPrefs(
                    ageMin.coerceIn(18, 99),
                    ageMax.coerceIn(18, 99),
                    cityPriority,
                    useLunar,
                    useSolar,
                    lunarWeight.coerceIn(0, 100)
                )
            )
        }
        toast("已保存匹配偏好")
        onDone()
    } catch (t: Throwable) {
        toast(t.message ?: "保存失败")
    }
}
