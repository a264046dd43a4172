/*
 * Walks a new number through the three onboarding steps: basic profile, birth data and match
 * preferences. After each run it checks the user record the server holds. basicProfile fills the
 * first step and must run before either ending. The record's onboarding field reads "social" until
 * the flow finishes and "done" after it.
 */
package com.ralnoza.qiyu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OnboardingTest : AppTestBase() {
    private val phone = "13900000021"

    private fun basicProfile() {
        launch(phone)
        waitFor("基本资料")
        type("昵称", "小鱼")
        tap("女")
        type("城市", "南京")
        tap("下一步")
        waitFor("出生信息")
    }

    @Test fun onboardingWithBirthData() {
        basicProfile()
        type("出生日期", "1997-03-05")
        type("出生时间", "09:15")
        type("出生城市", "苏州")
        tap("保存并继续")
        waitFor("推荐偏好")
        tap("完成")
        waitFor("筛选")
        val u = user(phone)
        assertEquals(listOf("done", "小鱼", "女", "南京"), listOf(u.onboarding, u.nickname, u.gender, u.city))
        assertEquals(listOf("1997-03-05", "09:15", "苏州"), listOf(u.birthDate, u.birthTime, u.birthCity))
    }

    @Test fun onboardingWithSkippedBirthData() {
        basicProfile()
        tap("先跳过")
        waitFor("推荐偏好")
        type("最小", "25")
        tap("完成")
        waitFor("筛选")
        val u = user(phone)
        // Skipping birth data leaves the birth date empty, while the typed minimum age is still
        // saved.
        assertEquals(listOf("done", "", 25), listOf(u.onboarding, u.birthDate, u.ageMin))
    }

    @Test fun refusedProfileKeepsTheFirstStep() {
        launch(phone)
        waitFor("基本资料")
        tap("下一步")
        waitFor("昵称不能为空")
        assertTrue(shows("基本资料"))
        // A refused first step leaves the stored stage unchanged.
        assertEquals("social", user(phone).onboarding)
    }
}
