/*
 * Uploads a picked image; on any failure it shows a toast and leaves photoUrl unchanged.
 */
package com.ralnoza.qiyu.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.vm.AppViewModel

/** 读取所选图片字节并上传，结果写入 photoUrl */
internal suspend fun uploadAvatarPhoto(vm: AppViewModel, ctx: Context, uri: Uri, uploading: MutableState<Boolean>, photoUrl: MutableState<String>) {
    val url = runCatching {
        val type = ctx.contentResolver.getType(uri) ?: "image/jpeg"
        // A null stream ends the block with null, treated the same as a thrown exception.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
        vm.uploadImage(bytes, type)
    }.getOrNull()
    // Reset on every outcome before the result is applied.
    uploading.value = false
    if (url.isNullOrBlank()) vm.toast("图片上传失败，请重试") else photoUrl.value = url
}
