/*
 * Shows three link rows for the bubble, font and board slots, separated by thin dividers. Each row
 * shows the name appliedName returns for its slot. Tapping a row writes that row's slot key into
 * skinSheet, so the caller can tell which sheet to open.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.ralnoza.qiyu.ui.theme.C

@Composable
fun ColumnScope.SkinLinkRows(
    appliedName: (String) -> String,
    skinSheet: MutableState<String?>,
) {
    LinkRow(
        "气泡样式",
        value = appliedName("bubble"),
        onClick = { skinSheet.value = "bubble" },
    )
    HorizontalDivider(thickness = 0.6.dp, color = C.Line)
    LinkRow(
        "字体样式",
        value = appliedName("font"),
        onClick = { skinSheet.value = "font" },
    )
    HorizontalDivider(thickness = 0.6.dp, color = C.Line)
    LinkRow(
        "背景样式",
        value = appliedName("board"),
        onClick = { skinSheet.value = "board" },
    )
}
