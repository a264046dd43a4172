/*
 * Logs out a restored session through the Me tab and its confirm dialog, then checks that the
 * login screen is back and the server holds no session.
 */
package com.ralnoza.qiyu

import org.junit.Assert.assertTrue
import org.junit.Test

class LogoutTest : AppTestBase() {
    @Test fun logOutEndsTheSession() {
        launch("13800000001")
        tap("我的")
        tap("退出登录")
        tap("退出")
        waitFor("手机号登录，新号码自动注册")
        assertTrue(state.sessions.isEmpty())
    }
}
