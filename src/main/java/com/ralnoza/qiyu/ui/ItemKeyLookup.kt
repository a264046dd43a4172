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
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Adapts a per-post key function to index-based lookup over a fixed list.
 */
internal class ItemKeyLookup(
    private val key: (DPost) -> Any,
    private val items: List<DPost>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
