/*
 * Lists three boot states: loading, logged out, or ready.
 */
package com.ralnoza.qiyu.vm

enum class Boot { LOADING, LOGGED_OUT, READY }
