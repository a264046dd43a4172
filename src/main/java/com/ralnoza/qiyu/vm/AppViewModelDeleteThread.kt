/*
 * Deletes one chat thread on the server; only on success is it removed from state, onDone called
 * and a toast shown.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http

suspend fun AppViewModel.deleteThreadTask(tid: Int, onDone: () -> Unit = {}) = runCatching {
    Http.delete("/api/chats/$tid")
    update { it.copy(threads = it.threads.filterNot { t -> t.id == tid }) }
    onDone(); toast("会话已删除")
}.onFailure { toast(it.message ?: "删除失败") }
