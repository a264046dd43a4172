/*
 * Wraps a report submission as a no-argument callback, capturing the user id, view model and four
 * state holders so that every call passes them unchanged to submitReport.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState

import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.apiPostStrict
import org.json.JSONObject

class MemberReportAction(
    private val userId: Int,
    private val model: AppViewModel,
    private val reason: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        submitReport(userId, model, reason, submitting, error, success)
    }
}

// 举报用户 userId：提交中置 submitting，结果写入 success 或 error
fun submitReport(
    userId: Int,
    model: AppViewModel,
    reason: MutableState<String>,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    success: MutableState<String?>,
) {
    submitting.value = true; error.value = null
    model.apiPostStrict("/api/users/$userId/report", JSONObject().put("reason", reason.value),
        { submitting.value = false; success.value = "已收到举报，我们会尽快处理" },
        { submitting.value = false; error.value = it })
}
