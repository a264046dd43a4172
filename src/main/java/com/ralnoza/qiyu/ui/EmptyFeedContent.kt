/*
 * Renders an empty-feed placeholder as a lazy-list item; scopeState is read during composition, so
 * the text updates when it changes.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EmptyFeedContent(
    scopeState: MutableState<String>
) {
    // Any value other than exactly "mine" gets the second pair.
    EmptyBox(
        if (scopeState.value == "mine") "你还没发过动态" else "广场还很安静",
        if (scopeState.value == "mine") "写一句今天的心情，会出现在这里。" else "你的第一条动态可以打破沉默。"
    )
}
