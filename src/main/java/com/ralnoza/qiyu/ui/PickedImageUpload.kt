/*
 * Reads the picked image's bytes, uploads them with their MIME type, and clears the uploading
 * flag. On success it sends an image message and increments tick; on failure it shows a toast.
 */
package com.ralnoza.qiyu.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.vm.AppViewModel

// 读取所选图片并上传，成功后发送图片消息，失败则提示
internal suspend fun uploadPickedImage(
    vm: AppViewModel,
    tid: Int,
    ctx: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    // Any exception becomes null. An unreadable stream also gives null. Both lead to the toast.
    val url = runCatching {
        val cr = ctx.contentResolver
        val type = cr.getType(uri) ?: "image/jpeg"
        val bytes = cr.openInputStream(uri)?.use { it.readBytes() }
        if (bytes == null) null else vm.uploadImage(bytes, type)
    }.getOrNull()
    // Cleared on both paths, before the send.
    uploading.value = false
    if (!url.isNullOrBlank()) {
        vm.sendImage(tid, url)
        tick.value = tick.value + 1
    } else {
        vm.toast("图片上传失败，请重试")
    }
}
