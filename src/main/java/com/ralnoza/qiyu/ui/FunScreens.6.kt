/*
 * Reads and writes the cabinet screen's Compose state holders and fetches the gift cabinet over
 * HTTP, sending the JSON result to the data state or an exception's message to the error state.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

// This file holds part of the top-level functions of FunScreens.kt. This part reads and
// writes the cabinet screen's state and loads the cabinet data over the network.
private fun setCabinetData(state: MutableState<JSONObject?>, json: JSONObject) {
    state.value = json
}

internal fun setCabinetError(state: MutableState<String>, message: String) {
    state.value = message
}

internal fun setCabinetPickFor(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

internal fun setCabinetBusy(state: MutableState<Boolean>, value: Boolean) = writeCabinetFlag(state, value)

private fun readCabinetJson(state: MutableState<JSONObject>): JSONObject = state.value

private fun readCabinetMessage(state: MutableState<String>): String = state.value

private fun readCabinetJsonValue(state: MutableState<JSONObject>): JSONObject = state.value

internal fun readCabinetFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning to state.value makes Compose recompose whatever reads this flag.
 */
internal fun writeCabinetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal suspend fun loadCabinet(
    data: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    // If getJson throws, setCabinetData is never called and the exception goes to the error state
    // instead of the caller.
    try {
        setCabinetData(data, Http.getJson("/api/gifts/cabinet"))
    } catch (exception: Exception) {
        // An exception with no message falls back to the fixed text.
        setCabinetError(error, exception.message ?: "加载失败")
    }
}
