/*
 * Uploads picked images one at a time through the view model, adds each returned URL to a shared
 * list and clears the uploading flag when finished.
 */
package com.ralnoza.qiyu.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralnoza.qiyu.vm.AppViewModel

internal class ImagePickerUploadCoroutine(
    private val uploaded: SnapshotStateList<String>,
    private val uris: List<Uri>,
    private val model: AppViewModel,
    private val context: Context,
    private val uploading: MutableState<Boolean>,
) {
    suspend fun upload() {
        // Only URIs that fit under the limit of 3 are used: with 2 uploaded and 4 picked, one is
        // sent, and a list already over 3 gives 0.
        val remaining = (3 - uploaded.size).coerceAtLeast(0)
        for (uri in uris.take(remaining)) {
            val url = runCatching {
                // A missing MIME type falls back to image/jpeg, and an unreadable stream or any
                // caught exception becomes null, which counts as a failure.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: return@runCatching null
                model.uploadImage(bytes, mime)
            }.getOrNull()
            // Each successful upload is kept; every failure is reported on its own
            if (!url.isNullOrBlank()) {
                uploaded.add(url)
            } else {
                model.toast("有图片上传失败，请重试")
            }
        }
        uploading.value = false
    }
}
