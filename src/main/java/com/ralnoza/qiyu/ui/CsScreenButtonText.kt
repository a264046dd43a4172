/*
 * Renders a submit label in a row, switching to an in-progress label while the shared busy flag is
 * true.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.ui.theme.C

private class CsScreenButtonText(
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        scope.run {
        // Reading busy.value here makes the text recompose whenever that state flips.
        Text(if (busy.value) "提交中…" else "提交", color = C.brand)
    } }
}
