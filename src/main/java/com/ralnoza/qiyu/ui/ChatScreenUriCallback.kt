/*
 * Holds a coroutine scope, the view model, a thread id, a context and two mutable states for a
 * callback that takes a possibly null Uri.
 */
package com.ralnoza.qiyu.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatScreenUriCallback(
    private val scope: CoroutineScope,
    private val uploading: MutableState<Boolean>,
    private val model: AppViewModel,
    private val tid: Int,
    private val context: Context,
    private val sentCount: MutableState<Int>,
) : (Uri?) -> Unit {
    /**
     * The Uri goes last, after the captured values, and a null Uri is passed on as it is.
     */
    override fun invoke(uri: Uri?) = chatScreenUriCallback(scope, uploading, model, tid, context, sentCount, uri)
}

// 聊天选图回调：读取并压缩为 JPEG，上传发送；成功后 sentCount 加一刷新会话
internal fun chatScreenUriCallback(
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    vm: AppViewModel,
    tid: Int,
    ctx: Context,
    sentCount: MutableState<Int>,
    uri: Uri?,
) {
    if (uri != null) {
        uploading.value = true
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    // Uses the last path segment after its final '/', or "image.jpg" when the
                    // URI has none.
                    val name = uri.lastPathSegment?.substringAfterLast('/') ?: "image.jpg"
                    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("无法读取图片")
                    // If compression throws, the original bytes are sent unchanged.
                    runCatching {
                        com.ralnoza.qiyu.net.ImageLoader.compress(bytes)
                    }.getOrElse {
                        bytes
                    } to ("image/jpeg" to if (name.substringAfterLast('.', "").equals("jpg", true) || name.substringAfterLast('.', "").equals("jpeg", true)) name else "${name.substringBeforeLast('.', name)}.jpg")
                }
                // file is Pair(bytes, Pair(mime, name)), unpacked here for the upload call.
                val (data, mimeName) = file
                vm.sendImage(tid, data, mimeName.first, mimeName.second)
                // Reached only when reading and sending succeed; any exception skips the
                // refresh and just clears uploading.
                sentCount.value++
            } catch (t: Exception) {
                // 上传失败时保持聊天内容不变，只提示（同 uploadPickedImage）
                vm.toast("图片上传失败，请重试")
            } finally { uploading.value = false }
        }
    }
}
