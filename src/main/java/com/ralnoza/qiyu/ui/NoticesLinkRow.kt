/*
 * Adds a valueless link row whose click passes "notices" to the caller's onOpen.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.NoticesLinkRow(onOpen: (String) -> Unit) {
    LinkRow("通知记录", value = null, onClick = { onOpen("notices") })
}
