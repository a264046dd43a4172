/*
 * Key or content-type function that ignores its item and returns null.
 */
package com.ralnoza.qiyu.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
