/*
 * Deletes one block by id, then reloads the block list; any thrown failure becomes an error
 * message.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

internal suspend fun blocksDelete(id: Int, data: MutableState<JSONObject?>, err: MutableState<String>) {
    try {
        Http.delete("/api/blocks/$id")
        // Reload only happens after the delete returns without throwing.
        loadBlocks(data, err)
    } catch (e: Exception) {
        setBlocksError(err, e.message ?: "操作失败")
    }
}
