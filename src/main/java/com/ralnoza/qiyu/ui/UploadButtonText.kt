/*
 * Renders the photo and reset buttons' labels in the brand color; the photo label follows the
 * upload and picture states.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C

@Composable
internal fun uploadButtonContent(uploading: MutableState<Boolean>, photoUrl: MutableState<String>) {
    Text(
        text = when {
            // Uploading is checked first, so it overrides a non-blank photoUrl.
            uploading.value -> "上传中…"
            photoUrl.value.isNotBlank() -> "重新选择照片"
            else -> "选择照片"
        },
        color = C.brand, fontSize = 13.sp,
    )
}

/** The reset button's label, styled like the photo button (both sit on brandSoft). */
@Composable
internal fun resetButtonLabel() {
    Text("重置认证", color = C.brand, fontSize = 13.sp)
}
