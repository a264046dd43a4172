/*
 * Maps a list position to the key that key computes for that message; a position outside items
 * throws.
 */
package com.ralnoza.qiyu.ui

import com.ralnoza.qiyu.model.Msg

internal class MsgKeyLookup(
    private val key: (Msg) -> Any,
    private val items: List<Msg>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
