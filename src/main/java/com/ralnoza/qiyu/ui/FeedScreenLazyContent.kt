/*
 * Wraps the view model, a two-argument function and a fixed set of captured states into an object
 * usable wherever a LazyListScope builder lambda is expected; calling it hands everything to
 * feedScreenLazyContent.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralnoza.qiyu.vm.AppViewModel

class FeedScreenLazyContent(
    private val state0: MutableState<*>,
    private val model: AppViewModel,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: State<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val function: Function2<*, *, *>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val state9: MutableState<*>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Arguments follow constructor order with the list scope last, so reordering fields or
        // this call changes which state feedScreenLazyContent receives.
        feedScreenLazyContent(
            state0,
            model,
            state1,
            state2,
            state3,
            state4,
            state5,
            function,
            state6,
            state7,
            state8,
            state9,
            listScope,
        )
    }
}
