/*
 * Captures one redeem action as a no-argument function, so a UI element can fire it later;
 * invoking it passes every captured value to cabinetScreenRedeem unchanged.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CabinetScreenRedeemCallback(
    val scope: CoroutineScope,
    val pickFor: MutableState<JSONObject?>,
    val gift: JSONObject,
    val skin: JSONObject,
    val data: MutableState<JSONObject?>,
    val err: MutableState<String>,
    val busy: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() = cabinetScreenRedeem(scope, pickFor, gift, skin, data, err, busy)
}

// 兑换装扮：置忙、清空错误，再在页面 scope 里调用 cabinetRedeem（结束时它会清除 busy）
internal fun cabinetScreenRedeem(
    scope: CoroutineScope,
    pickFor: MutableState<JSONObject?>,
    gift: JSONObject,
    skin: JSONObject,
    data: MutableState<JSONObject?>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    setCabinetBusy(busy, true); err.value = ""
    scope.launch { cabinetRedeem(gift, skin, pickFor, data, err, busy) }
}
