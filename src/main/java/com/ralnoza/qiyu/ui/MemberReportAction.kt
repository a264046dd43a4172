/*
 * Wraps a report submission as a no-argument callback, capturing the index, view model and four
 * state holders so that every call passes them unchanged to submitReport.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState

import com.ralnoza.qiyu.vm.AppViewModel

class MemberReportAction(
    private val index: Int,
    private val model: AppViewModel,
    private val reason: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        submitReport(index, model, reason, submitting, error, success)
    }
}
