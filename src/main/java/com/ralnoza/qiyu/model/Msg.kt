package com.ralnoza.qiyu.model

// ---- Chat message ----
data class Msg(val id: Int, val kind: String, val body: String, val mine: Boolean, val whenText: String)
