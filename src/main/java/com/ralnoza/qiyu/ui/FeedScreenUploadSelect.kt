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
import kotlinx.coroutines.launch

class FeedScreenUploadSelect(
    private val scope: CoroutineScope,
    private val uploading: MutableState<Boolean>,
    private val uploaded: SnapshotStateList<String>,
    private val model: AppViewModel,
    private val context: Context,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        // Each call passes the captured values plus the URIs, unchanged, to
        // feedScreenUploadSelect.
        feedScreenUploadSelect(
            scope,
            uploading,
            uploaded,
            model,
            context,
            uris,
        )
    }
}

/** Marks the upload as running and uploads the picked images (at most 3 in all) in the given scope. */
internal fun feedScreenUploadSelect(
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploaded: SnapshotStateList<String>,
    model: AppViewModel,
    context: Context,
    uris: List<Uri>,
) {
    uploading.value = true
    scope.launch { ImagePickerUploadCoroutine(uploaded, uris, model, context, uploading).upload() }
}
