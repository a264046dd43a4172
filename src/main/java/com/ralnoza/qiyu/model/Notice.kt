package com.ralnoza.qiyu.model

// ---- Notice ----
data class Notice(
    val id: Int, val title: String, val body: String,
    val campaignId: Int, val whenText: String, val read: Boolean,
)
