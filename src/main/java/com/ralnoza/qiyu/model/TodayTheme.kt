/*
 * Immutable value holding one day's theme text, colours, tips, lucky colour, outfit items and
 * labelled direction pairs.
 */
package com.ralnoza.qiyu.model

data class TodayTheme(
    val date: String,
    val tone: String,
    val name: String,
    val accent: String,
    val soft: String,
    val title: String,
    val note: String,
    val tips: List<String>,
    val luckyName: String,     // 幸运色 名
    val luckyHex: String,      // 幸运色 hex
    val outfit: List<String>,
    val directions: List<Pair<String, String>>,
)
