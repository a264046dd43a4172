/*
 * Parses a user's membership from a JSON object and turns it into display text: parse builds the
 * state, planText labels the plan, and summary joins label, expiry day and days left.
 */
package com.ralnoza.qiyu.ui

import org.json.JSONObject

// 会员状态
data class MembershipState(
    val isMember: Boolean = false,
    val plan: String = "",
    val expireAt: String = "",
    val daysLeft: Int = 0,
    val status: String = ""
) {
    /**
     * Several spellings share one label, unknown codes show as-is, and an empty plan gets the
     * generic label only for members.
     */
    val planText: String
        get() = when (plan) {
            "monthly" -> "月度会员"
            "quarterly", "quarter" -> "季度会员"
            "yearly", "year", "annual" -> "年度会员"
            "manual" -> "会员"
            "" -> if (isMember) "会员" else ""
            else -> plan
        }

    val summary: String
        get() {
            if (!isMember) return ""
            val parts = mutableListOf<String>()
            if (planText.isNotBlank()) parts.add(planText)
            if (expireAt.isNotBlank()) parts.add(fmtDay(expireAt) + " 到期")
            // Zero or negative counts are left out, so daysLeft 0 yields just the label and
            // expiry.
            if (daysLeft > 0) parts.add("剩余 $daysLeft 天")
            return parts.joinToString(" · ")
        }

    companion object {
        fun parse(o: JSONObject?): MembershipState {
            // A null object means non-member; missing keys fall back to false, empty string or 0.
            if (o == null) return MembershipState(isMember = false)
            return MembershipState(
                isMember = o.optBoolean("is_member"),
                plan = o.optString("plan") ?: "",
                expireAt = o.optString("expire_at") ?: "",
                daysLeft = o.optInt("days_left"),
                status = o.optString("status") ?: ""
            )
        }
    }
}
