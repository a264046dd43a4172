/*
 * Redeems a gift for a chosen skin, then clears the pending pick and reloads the cabinet; the busy
 * flag is reset on every outcome.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

internal suspend fun cabinetRedeem(
    pf: JSONObject,
    o: JSONObject,
    pickFor: MutableState<JSONObject?>,
    data: MutableState<JSONObject?>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = JSONObject().put("skin", o.optString("key"))
        // The gift id comes from pf and the skin key from o.
        Http.post("/api/gifts/${pf.optInt("id")}/redeem", body)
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
