/*
 * Holds display data for one post: text, time text, counters, like state, media, optional author,
 * score, label and comment pairs.
 */
package com.ralnoza.qiyu.ui

import com.ralnoza.qiyu.model.Profile

data class DPost(
    val id: Int, val text: String, val whenText: String, val likes: Int, val liked: Boolean,
    val commentCount: Int, val giftCount: Int, val canComment: Boolean,
    val images: List<String>, val video: String,
    val author: Profile?, val score: Int, val label: String,
    val comments: List<Pair<String, String>>,
)
