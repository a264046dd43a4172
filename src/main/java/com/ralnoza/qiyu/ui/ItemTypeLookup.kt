/*
 * Maps a list position to the content type that contentType computes for that message, which may
 * be null.
 */
package com.ralnoza.qiyu.ui

import com.ralnoza.qiyu.model.Msg

internal class ItemTypeLookup(
    private val contentType: (Msg) -> Any?,
    private val items: List<Msg>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
