/*
 * Shows one info line with the email, adding the service_hours value from meta only when it is
 * non-blank; blank hours give just "邮箱 " plus the email.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

private class FeedbackScreenInfoLine(
    private val email: String,
    private val meta: MutableState<JSONObject>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        InfoLine("邮箱 $email" + if (jstr(meta.value, "service_hours").isBlank()) "" else " · 服务时间 ${jstr(meta.value, "service_hours")}")
    }
}
