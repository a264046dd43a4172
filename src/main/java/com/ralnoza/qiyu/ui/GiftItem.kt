/*
 * Describes one gift option by key, name, price and tip.
 */
package com.ralnoza.qiyu.ui

data class GiftItem(val key: String, val name: String, val price: Int, val tip: String)
