/*
 * Passes on a discover card, removing it locally before calling onDone.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http

internal suspend fun AppViewModel.passUserTask(uid: Int, onDone: () -> Unit) {
    runCatching {
        Http.post("/api/discover/$uid/pass")
        update { state -> state.copy(discover = state.discover.filterNot { it.user.id == uid }) }
        // A throw from onDone still shows the failure toast.
        onDone()
    }.onFailure { toast(it.message ?: "操作失败") }
}
