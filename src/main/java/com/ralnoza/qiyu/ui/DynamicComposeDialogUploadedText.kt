/*
 * Renders an image row label from two shared states, so it recomposes when either the uploaded
 * list or the uploading flag changes.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C

@Composable
internal fun DynamicComposeDialogUploadedText(
    uploaded: SnapshotStateList<String>,
    uploading: MutableState<Boolean>,
) {
    // While uploading is true the count is hidden; otherwise the list size is shown against a
    // limit of 3, so two entries give 2/3.
    Text(
        text = if (uploading.value) "处理中…" else "图片（${uploaded.size}/3）",
        color = C.Brand,
        fontSize = 12.5.sp,
    )
}
