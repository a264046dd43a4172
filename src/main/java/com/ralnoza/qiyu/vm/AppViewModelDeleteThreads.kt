/*
 * Deletes chat threads one by one, prunes those that succeeded from state, then refreshes the
 * list.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http

suspend fun AppViewModel.deleteThreadsTask(tids: List<Int>, onDone: (Int) -> Unit = {}) {
    // Only ids whose delete request succeeded are kept; failures are skipped
    val ok = tids.mapNotNull { tid -> runCatching { Http.delete("/api/chats/$tid"); tid }.getOrNull() }
    update { it.copy(threads = it.threads.filterNot { t -> t.id in ok }) }
    // A refresh failure is ignored so onDone and the toast still run.
    runCatching { refreshThreads() }
    onDone(ok.size)
    toast(if (ok.isEmpty()) "删除失败" else "已删除 ${ok.size} 个会话")
}
