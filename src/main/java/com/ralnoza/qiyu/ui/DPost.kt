/*
 * Holds display data for one post: text, time text, counters, like state, media, optional author,
 * score, label and comment pairs.
 */
package com.ralnoza.qiyu.ui

import com.ralnoza.qiyu.model.Post
import com.ralnoza.qiyu.model.Profile

data class DPost(
    val id: Int, val text: String, val whenText: String, val likes: Int, val liked: Boolean,
    val commentCount: Int, val giftCount: Int, val canComment: Boolean,
    val images: List<String>, val video: String,
    val author: Profile?, val score: Int, val label: String,
    val comments: List<Pair<String, String>>,
)

/** A feed Post as the feed rows show it: media become the images, comments (author, text) pairs. */
fun Post.toDPost() = DPost(id, text, whenText, likes, liked, commentCount, giftCount, canComment,
    media, "", author, compatScore, compatLabel, comments.map { it.authorName to it.text })
