/*
 * Fixed ARGB palette, used directly by composables and mapped into the Material scheme in
 * Theme.kt.
 */
package com.ralnoza.qiyu.ui.theme

import androidx.compose.ui.graphics.Color

/** 应用配色 */
object C {
    val bg = Color(0xFFFBF9F6)
    val card = Color(0xFFFFFFFF)
    val ink = Color(0xFF2B2622)
    val sub = Color(0xFF8A8179)
    val line = Color(0xFFEDE7E0)
    val brand = Color(0xFFA9694A)
    val brandSoft = Color(0xFFF4ECE5)
    val good = Color(0xFF5B8C6E)
    val danger = Color(0xFFC0553F)
}
