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
    val inkSoft = Color(0xFFFFFBF7)
    val ink2 = Color(0xFF4F4741)
    val ink3 = Color(0xFF6E655D)
    val accent = Color(0xFFC27C3A)
    val goldSoft = Color(0xFFB8893E)
    val Info = Color(0xFF5B7FA6)

    // 大写名与上面的同名小写值相同；JvmName 避免与小写名的 getter 同名（JVM 上都是 getBg 等）
    @get:JvmName("getBgCap") val Bg = bg
    @get:JvmName("getBrandCap") val Brand = brand
    @get:JvmName("getGoodCap") val Good = good
    @get:JvmName("getInkCap") val Ink = ink
    @get:JvmName("getLineCap") val Line = line
    @get:JvmName("getSubCap") val Sub = sub
}
