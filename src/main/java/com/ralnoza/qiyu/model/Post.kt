/*
 * Immutable feed post value combining text, media, like and comment state, counts, an optional
 * author and its comments.
 */
package com.ralnoza.qiyu.model

data class Post(
    val id: Int,
    val text: String,
    val scene: String,
    val media: List<String>,
    val whenText: String,
    val likes: Int,
    val liked: Boolean,
    val canComment: Boolean,
    val commentScope: String,
    val commentCount: Int,
    val giftCount: Int,
    val author: Profile?,
    val comments: List<Comment>,
    val compatScore: Int,
    val compatLabel: String
)
