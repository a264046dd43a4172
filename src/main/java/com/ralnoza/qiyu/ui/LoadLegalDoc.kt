/*
 * Fetches one legal document by key for display and leaves the previous doc unchanged on failure.
 */
package com.ralnoza.qiyu.ui

import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

/** 按 `key` 拉取后端 /api/legal 文档并写入 [doc]；失败时写入 [err]。 */
internal suspend fun loadLegalDoc(
    key: String,
    doc: (JSONObject) -> Unit,
    err: (String) -> Unit,
) {
    try {
        // A response that is not a JSON object fails to parse and is reported like a network
        // error.
        doc(Http.getJson("/api/legal?doc=" + key))
    } catch (e: Exception) {
        err(e.message ?: "加载失败")
    }
}
