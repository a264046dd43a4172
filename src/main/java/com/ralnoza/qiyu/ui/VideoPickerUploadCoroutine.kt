/*
 * Uploads one picked video through the view model, stores the returned URL in videoUrl, and clears
 * the uploading flag afterwards.
 */
package com.ralnoza.qiyu.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.vm.AppViewModel

internal class VideoPickerUploadCoroutine(
    private val model: AppViewModel,
    private val context: Context,
    private val uri: Uri,
    private val videoUrl: MutableState<String>,
    private val uploading: MutableState<Boolean>,
) {
    suspend fun upload() {
        val url = runCatching {
            val fd = context.contentResolver.openAssetFileDescriptor(uri, "r")
            // The descriptor is closed right after its length is read; if none is returned, size
            // is -1 and passes the limit check.
            val size = fd?.use { it.length } ?: -1L
            val maxBytes = 30L * 1024 * 1024
            // The limit is 30 × 1024 × 1024 = 31457280 bytes; a larger file shows its own toast
            // and yields null, so the failure toast below also shows.
            if (size > maxBytes) {
                null.also { model.toast("视频请控制在 30MB 以内") }
            } else {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: return@runCatching null
                model.uploadImage(bytes, "video/mp4")
            }
        }.getOrNull()
        if (!url.isNullOrBlank()) videoUrl.value = url else model.toast("视频上传失败，请重试")
        uploading.value = false
    }
}
