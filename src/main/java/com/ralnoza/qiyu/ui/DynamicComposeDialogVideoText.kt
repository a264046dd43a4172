/*
 * Renders a video label whose text and colour follow whether the shared videoUrl state holds a
 * value.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C

@Composable
internal fun DynamicComposeDialogVideoText(
    videoUrl: MutableState<String>,
) {
    // Because isNotBlank is used, a value of only spaces counts as no video and keeps the
    // brand colour.
    val hasVideo = videoUrl.value.isNotBlank()
    Text(
        text = if (hasVideo) "已添加视频" else "视频",
        color = if (hasVideo) C.Sub else C.Brand,
        fontSize = 12.5.sp,
    )
}
