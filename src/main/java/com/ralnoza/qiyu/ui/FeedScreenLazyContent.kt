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
import com.ralnoza.qiyu.vm.UiState

class FeedScreenLazyContent(
    private val state0: MutableState<String>,
    private val model: AppViewModel,
    private val state1: MutableState<Int>,
    private val state2: MutableState<DPost?>,
    private val state3: State<UiState>,
    private val state4: MutableState<DPost?>,
    private val state5: MutableState<DPost?>,
    private val function: (Int, String) -> Unit,
    private val state6: MutableState<Pair<List<String>, Int>?>,
    private val state7: MutableState<Boolean>,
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
            listScope,
        )
    }
}
