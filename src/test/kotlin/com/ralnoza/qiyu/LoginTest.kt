/*
 * Drives phone-number login from the first screen. The tests cover sending a code and using it,
 * refusing a wrong code, and skipping the login screen entirely when the app is launched with a
 * phone that already has a session. The expected code is read from the shared server state. The
 * wrong-code test also checks that no session was created there.
 */
package com.ralnoza.qiyu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTestBase() {
    @Test fun sendCodeAndLogInStartsOnboarding() {
        launch()
        type("手机号", "13900000001")
        tap("获取验证码")
        assertTrue(shows(state.codeFor("13900000001")!!))
        tap("登录")
        waitFor("基本资料")
        assertEquals("social", state.userByPhone("13900000001")!!.onboarding)
    }

    @Test fun wrongCodeIsRefused() {
        launch()
        type("手机号", "13900000002")
        tap("获取验证码")
        // Picks a code certain to differ from the issued one: 000000, unless that happens to be
        // the real code, in which case it falls back to 111111.
        type("验证码", "000000".takeIf { it != state.codeFor("13900000002") } ?: "111111")
        tap("登录")
        assertTrue(shows("手机号登录，新号码自动注册"))
        assertTrue(state.sessions.isEmpty())
    }

    @Test fun sessionIsRestoredAtLaunch() {
        launch("13800000001")
        waitFor("发现")
        assertTrue(!shows("手机号登录，新号码自动注册"))
    }
}
