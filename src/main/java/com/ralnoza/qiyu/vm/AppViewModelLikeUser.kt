/*
 * Likes a discovered user, removes them from the discover list and spends one remaining like.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http

suspend fun AppViewModel.likeUserTask(uid: Int, onDone: () -> Unit = {}, onMutual: () -> Unit = {}) = runCatching {
    val r = Http.post("/api/discover/$uid/like")
    val mutual = r.optBoolean("mutual")
    // likesLeft never goes below zero, so 0 stays 0.
    update { st -> st.copy(discover = st.discover.filterNot { it.user.id == uid }, likesLeft = (st.likesLeft - 1).coerceAtLeast(0)) }
    // onMutual runs after onDone, only when the response says mutual.
    onDone(); if (mutual) onMutual()
}.onFailure { toast(it.message ?: "操作失败") }
