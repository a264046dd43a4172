/*
 * Wraps Compose MutableState reads and writes for a skin screen and loads the skin list over HTTP.
 * The skins, error text and loading flag each live in a separate state that the caller owns and
 * passes in.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

private fun skinScreenSkins(state: MutableState<JSONObject>): JSONObject {
    return state.value
}

private fun skinScreenError(state: MutableState<String>): String {
    return state.value
}

private fun skinScreenLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun skinScreenSetLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun skinScreenSetSkins(state: MutableState<JSONObject?>, value: JSONObject) {
    state.value = value
}

internal fun skinScreenSetError(state: MutableState<String>, value: String) {
    state.value = value
}

// Fetches the skin list; on failure stores the exception message, or a default text when it has none.
internal suspend fun skinScreenLoad(skins: MutableState<JSONObject?>, error: MutableState<String>) {
    try {
        // The error state is touched only in the catch, so a successful load leaves any earlier
        // error text as it was.
        skinScreenSetSkins(skins, Http.getJson("/api/skins"))
    } catch (e: Exception) {
        skinScreenSetError(error, e.message ?: "\u52a0\u8f7d\u5931\u8d25")
    }
}

// Applies a skin through the same request as SkinSlotContent, records it in SkinStore and reloads
// the list; busy is cleared whatever the outcome.
internal suspend fun switchSkin(slot: String, skin: JSONObject, data: MutableState<JSONObject?>, err: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        Http.post("/api/skins/apply", JSONObject().put(slot, skin.optString("key")))
        SkinStore.set(slot, skin.optString("key"))
        skinScreenLoad(data, err)
    } catch (e: Exception) {
        skinScreenSetError(err, e.message ?: "切换失败")
    }
    skinScreenSetLoading(busy, false)
}
