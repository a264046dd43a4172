/*
 * Supplies the list's title item, showing the subtitle 我的 only when the scope state equals mine,
 * otherwise a general prompt.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FeedScreenTitle(
    scope: MutableState<String>,
) {
    PageTitle(
        "动态",
        if (scope.value == "mine") "我的" else "用一句话记录今天",
    )
}
