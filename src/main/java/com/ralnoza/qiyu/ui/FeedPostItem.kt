/*
 * Composes one feed row by padding the post at the given index and passing it to DynamicPostCard
 * with its action callbacks. Most callbacks only write the tapped post or image selection into
 * shared MutableState holders that other code can read. Liking is the one action that calls the
 * API, and on its callback it bumps reloadKeyState.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.apiPost

@Composable
internal fun FeedPostItem(
    items: List<DPost>,
    vm: AppViewModel,
    onOpenUser: (Int, String) -> Unit,
    reloadKeyState: MutableState<Int>,
    commentTargetState: MutableState<DPost?>,
    giftTargetState: MutableState<DPost?>,
    reportTargetState: MutableState<DPost?>,
    imagePreviewState: MutableState<Pair<List<String>, Int>?>,
    index: Int,
) {
    // The index is resolved against the list captured at construction, so it must be in range
    // for that list.
    val post = items[index]
    Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
        DynamicPostCard(
            post,
            { vm.apiPost("/api/daily/${post.id}/like") { reloadKeyState.value++ } },
            { commentTargetState.value = post },
            { giftTargetState.value = post },
            { reportTargetState.value = post },
            { post.author?.let { onOpenUser(it.id, it.nickname) } },
            { urls, i -> imagePreviewState.value = urls to i }
        )
    }
}
