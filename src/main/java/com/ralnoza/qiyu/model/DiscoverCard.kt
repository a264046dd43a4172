/*
 * Immutable card pairing a Profile with a score, label and summary text.
 */
package com.ralnoza.qiyu.model

data class DiscoverCard(
  val user: Profile,
  val score: Int,
  val label: String,
  val summary: String,
)
