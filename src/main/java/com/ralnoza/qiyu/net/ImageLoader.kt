/*
 * Recompresses a picked image to JPEG before upload. Bytes that BitmapFactory cannot decode are
 * returned unchanged.
 */
package com.ralnoza.qiyu.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

object ImageLoader {
    fun compress(bytes: ByteArray): ByteArray {
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }
}
