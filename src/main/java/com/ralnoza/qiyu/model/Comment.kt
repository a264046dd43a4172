/*
 * Immutable comment holding its text, display time, and author name and avatar.
 */
package com.ralnoza.qiyu.model

data class Comment(
  val id: Int,
  val text: String,
  val whenText: String,
  val authorName: String,
  val authorAvatar: String,
)
