/*
 * Immutable user profile; the first nine fields are required, while the others default to empty,
 * zero or false when omitted.
 */
package com.ralnoza.qiyu.model

data class Profile(
    val id: Int,
    val nickname: String,
    val gender: String,
    val city: String,
    val bio: String,
    val avatar: String,
    val age: Int,
    val active: String,
    val verified: Boolean,
    val phone: String = "",
    val points: Int = 0,
    val checkedInToday: Boolean = false,
    val streak: Int = 0,
    val liked: Boolean = false,
    val likedMe: Boolean = false,
    val mutual: Boolean = false,
    val onboarding: String = "",
    val seekGender: String = "",
    val ageMin: Int = 0,
    val ageMax: Int = 0
) {
    /**
     * Has no backing field, so each read recomputes it from avatar.
     */
    val avatarUrl: String get() = avatarUrl(avatar)
}
