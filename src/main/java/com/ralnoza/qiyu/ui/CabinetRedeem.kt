/*
 * Redeems a gift for a chosen skin, then clears the pending pick and reloads the cabinet; the busy
 * flag is reset on every outcome.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

internal suspend fun cabinetRedeem(
    gift: JSONObject,
    skin: JSONObject,
    pickFor: MutableState<JSONObject?>,
    data: MutableState<JSONObject?>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = JSONObject().put("skin", skin.optString("key"))
        // The gift id goes in the path and the skin key in the body.
        Http.post("/api/gifts/${gift.optInt("id")}/redeem", body)
        setCabinetPickFor(pickFor, null)
        loadCabinet(data, err)
    } catch (e: Exception) {
        setCabinetError(err, e.message ?: "兑换失败")
        // The pick is also cleared on failure, so the selection closes either way.
        setCabinetPickFor(pickFor, null)
    } finally {
        setCabinetBusy(busy, false)
    }
}
