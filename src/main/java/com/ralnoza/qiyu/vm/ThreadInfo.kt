/*
 * Holds an optional profile with its score, label, mutual flag and gifts.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.model.Profile
import org.json.JSONArray

data class ThreadInfo(
    val user: Profile?,
    val score: Int,
    val label: String,
    val mutual: Boolean,
    val giftsJson: JSONArray?
)
