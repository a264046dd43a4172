/*
 * Shows the verify button's label, switching to the verified text when verified is true.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun submitButtonContent(verified: Boolean) {
    Text(if (verified) "已认证" else "提交认证", fontSize = 13.sp)
}
