/*
 * Maps a list position to the key that key computes for that message; a position outside items
 * throws.
 */
package com.ralnoza.qiyu.ui

import com.ralnoza.qiyu.model.Msg

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Msg>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
