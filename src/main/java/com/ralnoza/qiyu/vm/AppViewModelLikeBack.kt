/*
 * Answers a like from another user, removes them from the incoming likes list and toasts whether
 * the match is mutual.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http

suspend fun AppViewModel.likeBackTask(uid: Int) = runCatching {
    val r = Http.post("/api/discover/$uid/like")
    update { st -> st.copy(likes = st.likes.filterNot { it.user.id == uid }) }
    toast(if (r.optBoolean("mutual")) "互相喜欢，可以开始聊天了" else "已回应")
}.onFailure { toast(it.message ?: "操作失败") }
