/*
 * Wraps content in a light Material 3 theme built from the C palette and a fixed type scale, so
 * descendants read colors and text styles through MaterialTheme.
 */
package com.ralnoza.qiyu.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not set here keep lightColorScheme defaults; brandSoft serves as surfaceVariant and line
 * as outline.
 */
private val scheme = lightColorScheme(
    primary = C.brand,
    onPrimary = Color.White,
    background = C.bg,
    onBackground = C.ink,
    surface = C.card,
    onSurface = C.ink,
    surfaceVariant = C.brandSoft,
    outline = C.line,
)

/**
 * Styles other than these five keep Typography defaults; bodyMedium and labelSmall use the muted
 * sub color.
 */
private val typo = Typography(
    titleLarge = TextStyle(color = C.ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium),
    bodyLarge = TextStyle(color = C.ink, fontSize = 15.sp, lineHeight = 23.sp),
    bodyMedium = TextStyle(color = C.sub, fontSize = 13.5.sp, lineHeight = 20.sp),
    labelSmall = TextStyle(color = C.sub, fontSize = 11.5.sp),
)

@Composable
fun QiyuTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, typography = typo, content = content)
}
