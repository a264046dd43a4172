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
    private val scope: MutableState<String>,
    private val model: AppViewModel,
    private val reloadKey: MutableState<Int>,
    private val commentTarget: MutableState<DPost?>,
    private val ui: State<UiState>,
    private val giftTarget: MutableState<DPost?>,
    private val reportTarget: MutableState<DPost?>,
    private val onOpenUser: (Int, String) -> Unit,
    private val imagePreview: MutableState<Pair<List<String>, Int>?>,
    private val showCompose: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Arguments follow constructor order with the list scope last, so reordering fields or
        // this call changes which state feedScreenLazyContent receives.
        feedScreenLazyContent(
            scope,
            model,
            reloadKey,
            commentTarget,
            ui,
            giftTarget,
            reportTarget,
            onOpenUser,
            imagePreview,
            showCompose,
            listScope,
        )
    }
}
