/*
 * The top-level composable shown by MainActivity: hands the media opener the context, then draws
 * Root inside the app theme with the update gate over it.
 */
package com.ralnoza.qiyu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ralnoza.qiyu.ui.MediaOpener
import com.ralnoza.qiyu.ui.theme.QiyuTheme
import com.ralnoza.qiyu.update.UpdateGate

@Composable
fun App() {
    val ctx = LocalContext.current
    remember { MediaOpener.init(ctx) }
    QiyuTheme {
        Root()
        UpdateGate()
    }
}
