/*
 * Marks a notice read on the server, then in local state.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

internal suspend fun AppViewModel.markNoticeReadTask(id: Int) {
    runCatching {
        Http.post("/api/notices/read", JSONObject().put("id", id))
        update { state ->
            val next = state.notices.map { if (it.id == id) it.copy(read = true) else it }
            // Unread is recounted from the new list, so marking an already read id changes
            // nothing.
            state.copy(notices = next, noticeUnread = next.count { !it.read })
        }
    }.onFailure { toast(it.message ?: "操作失败") }
}
