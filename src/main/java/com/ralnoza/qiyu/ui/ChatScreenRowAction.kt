/*
 * Bundles a row scope, the view model, an item index and three mutable states into a no-argument
 * callback that hands them all to chatScreenRowAction.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.vm.AppViewModel

private class ChatScreenRowAction(
    private val scope: RowScope,
    private val model: AppViewModel,
    private val index: Int,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
) : () -> Any? {
    /**
     * Each call forwards the captured values unchanged and returns whatever chatScreenRowAction
     * returns.
     */
    override fun invoke(): Any? = chatScreenRowAction(scope, model, index, state, state1, state2)
}
