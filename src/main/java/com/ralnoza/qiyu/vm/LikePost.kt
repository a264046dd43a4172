/*
 * Posts a like request for the post, then calls loadFeed.
 */
package com.ralnoza.qiyu.vm

import androidx.lifecycle.viewModelScope
import com.ralnoza.qiyu.model.Post
import com.ralnoza.qiyu.net.Http
import kotlinx.coroutines.launch

fun AppViewModel.toggleLikeTask(post: Post) {
    viewModelScope.launch {
        try {
            Http.post("/api/daily/${post.id}/like")
            // Runs only after the post succeeds, so a failed request skips the reload.
            loadFeed()
        } catch (e: Throwable) {
            toast(e.message ?: "操作失败")
        }
    }
}
