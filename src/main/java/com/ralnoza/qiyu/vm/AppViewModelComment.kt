/*
 * Posts a comment on a daily post; failures show a toast.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.model.Post
import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

suspend fun AppViewModel.commentTask(post: Post, text: String, onDone: () -> Unit) = runCatching {
    Http.post("/api/daily/${post.id}/comments", JSONObject().put("text", text))
    // onDone runs once the comment is posted; the feed reloads in its own coroutine.
    loadFeed(); onDone()
}.onFailure { toast(it.message ?: "评论失败") }
