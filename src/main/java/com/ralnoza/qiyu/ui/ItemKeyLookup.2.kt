/*
 * Adapts a per-post key function to index-based lookup over a fixed list.
 */
package com.ralnoza.qiyu.ui

internal class ItemKeyLookup(
    private val key: (DPost) -> Any,
    private val items: List<DPost>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
