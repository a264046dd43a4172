/*
 * Holds a coroutine scope, the view model, an index, a context and two mutable states for a
 * callback that takes a possibly null Uri.
 */
package com.ralnoza.qiyu.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.CoroutineScope

private class ChatScreenUriCallback(
    private val scope: CoroutineScope,
    private val state: MutableState<Any?>,
    private val model: AppViewModel,
    private val index: Int,
    private val context: Context,
    private val state1: MutableState<Any?>,
) : (Uri?) -> Any? {
    /**
     * The Uri goes last, after the captured values, and a null Uri is passed on as it is.
     */
    override fun invoke(p1: Uri?): Any? = chatScreenUriCallback(scope, state, model, index, context, state1, p1)
}
