/*
 * Loads the blocks endpoint into Compose state holders, with small helpers that read back the
 * current detail and error values.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

private fun blocksDetailState(state: MutableState<JSONObject>): JSONObject = state.value

private fun blocksErrorState(state: MutableState<String>): String = state.value

private fun blocksDetailCurrent(state: MutableState<JSONObject>): JSONObject = state.value

// Fetches /api/blocks into detail; on failure stores the error message (or a default) in error.
internal suspend fun loadBlocks(detail: MutableState<JSONObject?>, error: MutableState<String>) {
    try {
        // A successful fetch clears a message left by an earlier failure.
        detail.value = Http.getJson("/api/blocks")
        error.value = ""
    } catch (e: Exception) {
        val message = e.message
        error.value = message ?: "加载失败"
    }
}

internal fun setBlocksError(err: MutableState<String>, msg: String) {
    err.value = msg
}
