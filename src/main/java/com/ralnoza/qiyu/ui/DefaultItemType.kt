/*
 * Gives every item a null content type, whatever the argument is.
 */
package com.ralnoza.qiyu.ui

/** items 默认的 contentType：恒为 null */
internal object DefaultItemType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
