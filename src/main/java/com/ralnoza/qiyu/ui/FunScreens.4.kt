/*
 * Reads gift-shop Compose state holders and loads the shop JSON, routing a fetched object into one
 * holder or a failure message into another.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

private fun getShopState(state: MutableState<JSONObject>) = state.value
private fun getShopError(state: MutableState<String>) = state.value
private fun getShopKeyword(state: MutableState<String>) = state.value

// Loads the gift shop data; on failure stores the error message (or a default) instead.
internal suspend fun loadGiftShop(obj: MutableState<JSONObject?>, err: MutableState<String>) {
    try {
        val r = Http.getJson("/api/gifts/shop")
        // Reached only if getJson returns without throwing an Exception.
        setShopState(obj, r)
    } catch (e: Exception) { setShopError(err, e.message ?: "加载失败") }
}

private fun setShopState(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }
private fun setShopError(state: MutableState<String>, message: String) { state.value = message }
