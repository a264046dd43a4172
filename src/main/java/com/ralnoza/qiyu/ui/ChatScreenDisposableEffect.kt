/*
 * Captures an index, a channel and three mutable states so they can be passed to
 * chatScreenDisposableEffect.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel

private class ChatScreenDisposableEffect(
    private val index: Int,
    private val channel: Channel<Any?>,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
) : (DisposableEffectScope) -> Any? {
    /**
     * The DisposableEffectScope received at run time is added last, and the result is typed only
     * as Any?.
     */
    override fun invoke(p1: DisposableEffectScope): Any? =
        chatScreenDisposableEffect(index, channel, state, state1, state2, p1)
}
