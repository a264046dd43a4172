/*
 * Keeps the application context set by init and hands a path to the system viewer; if init was
 * never called, open does nothing.
 */
package com.ralnoza.qiyu.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 应用级媒体查看器：交给系统打开资源链接。 */
object MediaOpener {
    private var appCtx: Context? = null

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
    }

    fun open(path: String) {
        val ctx = appCtx ?: return
        // Paths that do not start with "http" are joined to a fixed base host.
        val url = if (path.startsWith("http")) path else "${com.ralnoza.qiyu.net.Http.BASE}$path"
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
