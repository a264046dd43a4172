/*
 * Acts as a callback for a list of picked URIs, carrying a coroutine scope, a state, a snapshot
 * list, the view model and a context.
 */
package com.ralnoza.qiyu.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.CoroutineScope

class FeedScreenUploadSelect(
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val list: SnapshotStateList<*>,
    private val model: AppViewModel,
    private val context: Context,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        // Each call passes the captured values plus the URIs, unchanged, to
        // feedScreenUploadSelect.
        feedScreenUploadSelect(
            scope,
            state,
            list,
            model,
            context,
            uris,
        )
    }
}
