/*
 * Immutable conversation-list entry: the other user, preview text, last-activity time and unread
 * count.
 */
package com.ralnoza.qiyu.model

data class ChatThread(
  val id: Int,
  val user: Profile,
  val preview: String,
  val lastAt: String,
  val unread: Int,
)
