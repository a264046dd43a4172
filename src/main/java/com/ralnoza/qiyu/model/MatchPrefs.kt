/*
 * Immutable match settings: age range, city priority, lunar and solar toggles, and a lunar weight.
 */
package com.ralnoza.qiyu.model

data class MatchPrefs(
  val ageMin: Int,
  val ageMax: Int,
  val cityPriority: Boolean,
  val useLunar: Boolean = true,
  val useSolar: Boolean = true,
  val lunarWeight: Int = 58,
)
