/*
 * Posts a daily entry with optional images, then reloads the feed before onDone and the toast.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.publishTask(media: List<String>, text: String, scene: String, scope: String, onDone: () -> Unit) {
    runCatching {
        val mediaJson = JSONArray()
        media.forEach { url -> mediaJson.put(JSONObject().put("url", url).put("type", if (url.endsWith(".mp4", true)) "video" else "image")) }
        val body = JSONObject().put("text", text).put("scene", scene).put("comment_scope", scope)
        // With no images, the media key is left out.
        if (mediaJson.length() > 0) body.put("media", mediaJson)
        Http.post("/api/daily", body)
        // loadFeed reloads in its own coroutine, so a failed reload doesn't hold back onDone.
        loadFeed()
        onDone()
        toast("已发布")
    }.onFailure { toast(it.message ?: "发布失败") }
}
