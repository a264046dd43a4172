/*
 * Index-based content-type lookup that reads items[index] and applies contentType, so out-of-range
 * indices throw.
 */
package com.ralnoza.qiyu.ui

internal class ItemContentTypeLookup(
    private val contentType: (DPost) -> Any?,
    private val items: List<DPost>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
