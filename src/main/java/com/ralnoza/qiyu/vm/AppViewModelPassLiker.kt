/*
 * Passes on a liker, who leaves likes only if the post returns without throwing.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http

internal suspend fun AppViewModel.passLikerTask(uid: Int) {
    runCatching {
        Http.post("/api/discover/$uid/pass")
        update { state -> state.copy(likes = state.likes.filterNot { it.user.id == uid }) }
    }.onFailure { toast(it.message ?: "操作失败") }
}
