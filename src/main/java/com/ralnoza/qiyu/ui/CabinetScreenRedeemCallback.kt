/*
 * Captures one redeem action as a no-argument function, so a UI element can fire it later;
 * invoking it passes every captured value to cabinetScreenRedeem unchanged.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CabinetScreenRedeemCallback(
    val scope: CoroutineScope,
    val pickFor: MutableState<JSONObject?>,
    val pf: JSONObject,
    val o: JSONObject,
    val data: MutableState<JSONObject?>,
    val err: MutableState<String?>,
    val busy: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() = cabinetScreenRedeem(scope, pickFor, pf, o, data, err, busy)
}
