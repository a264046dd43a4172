/*
 * Exercises the Me tab for the seeded user on 13800000001: the profile header, editing basic and
 * birth data, privacy switches, match preferences and the compatibility page. MeTestBase supplies
 * the navigation that the Me, settings and service tests all start from. Each test checks the
 * screen and also the user record in the server state, read through lin.
 */
package com.ralnoza.qiyu

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Me tab navigation shared by MeTest, SettingsTest and ServiceTest. */
abstract class MeTestBase : AppTestBase() {
    /**
     * A getter, so it is evaluated again on every read and assertions see the record as it stands
     * after the app's requests.
     */
    val lin get() = user("13800000001")

    /** Signs in as [phone] and opens the Me tab. */
    fun openMe(phone: String = "13800000001") { launch(phone); tap("我的"); waitFor("编辑资料") }

    /** From the Me list, opens the settings row [row]. */
    fun settings(row: String) { tap("设置"); tap(row) }

    /** The sub-page header's back arrow. */
    fun up() { compose.onAllNodesWithContentDescription("返回")[0].performClick(); settle() }

}

class MeTest : MeTestBase() {
    @Test fun headerShowsProfile() {
        openMe()
        waitFor("林夕")
        // The expected age comes from state.age rather than a fixed number, so the check holds on
        // whatever day the test runs.
        assertTrue(shows("${state.age(lin)} 岁 · 上海"))
        assertTrue(shows(lin.bio))
        assertTrue(shows("160"))
        assertTrue(shows("已完善"))
    }

    @Test fun editBasicSavesProfile() {
        openMe(); tap("编辑"); waitFor("保存基本资料")
        type("昵称", "阿夕")
        type("城市", "成都")
        tap("保存基本资料")
        waitFor("已保存")
        assertEquals("阿夕", lin.nickname)
        assertEquals("成都", lin.city)
        up(); waitFor("阿夕")
    }

    @Test fun editBirthRefusesBadDateThenSaves() {
        openMe(); tap("编辑资料"); waitFor("保存出生信息")
        type("出生日期", "1990/01/02")
        tap("保存出生信息")
        waitFor("出生日期格式应为 YYYY-MM-DD")
        // The refused slash-separated date must leave the seeded birth date untouched.
        assertEquals("1996-04-12", lin.birthDate)
        type("出生日期", "1990-01-02")
        tap("保存出生信息")
        waitFor("出生信息已保存")
        assertEquals("1990-01-02", lin.birthDate)
        // Birth time was not retyped, so saving the new date keeps the existing time.
        assertEquals("08:30", lin.birthTime)
    }

    @Test fun editSwitchesSavePrivacyFlags() {
        openMe(); tap("编辑资料"); waitFor("隐藏出生时辰")
        toggle("隐藏出生时辰")
        // Each toggle is awaited in the server state before the next one, so each save is seen on
        // its own.
        waitState { lin.privacy.optBoolean("hide_hour") }
        toggle("匹配与配对通知")
        waitState { lin.privacy.has("match_notify") }
        toggle("新消息通知")
        waitState { lin.privacy.has("msg_notify") }
        // The waits above only check that the keys exist; after one toggle each, both notification
        // flags are stored as false.
        assertFalse(lin.privacy.getBoolean("match_notify"))
        assertFalse(lin.privacy.getBoolean("msg_notify"))
    }

    @Test fun prefsSaveOrderedAgesAndMethods() {
        openMe(); tap("偏好设置"); waitFor("期望年龄"); settle()
        // Min and max are typed the wrong way round. The saved prefs still come out ordered 25 to
        // 40, and the header shows the same range.
        type("最小", "40")
        type("最大", "25")
        // Toggling this row turns useAstro off and leaves useBazi on.
        toggle("参考公历信息")
        tap("保存")
        waitState { lin.ageMin == 25 && lin.ageMax == 40 }
        assertFalse(lin.useAstro)
        assertTrue(lin.useBazi)
        waitFor("25-40 岁")
    }

    @Test fun privacySwitchesSave() {
        openMe(); tap("隐私与安全"); waitFor("隐藏活跃时间"); settle()
        toggle("隐藏活跃时间")
        waitState { lin.privacy.optBoolean("hide_active") }
        toggle("新消息通知")
        waitState { lin.privacy.has("msg_notify") }
        assertFalse(lin.privacy.getBoolean("msg_notify"))
    }

    @Test fun baziShowsProfileAndMatches() {
        openMe(); tap("我的契合档案")
        waitFor("性格画像")
        assertTrue(shows("出生信息：年 / 月 / 日 / 时"))
        waitFor("陈屿")
        assertTrue(shows("何川"))
        // The match list shows some seeded users but must leave this one out.
        assertFalse(shows("苏禾"))
    }

    @Test fun baziWithoutBirthDateShowsPlaceholder() {
        // Written inside synchronized(state), the lock the tests hold around every direct state
        // change. An empty birth date is what makes the page show its placeholder.
        synchronized(state) { lin.birthDate = "" }
        openMe(); tap("我的契合档案")
        waitFor("还没有八字资料")
        assertFalse(shows("相处搭配推荐"))
    }
}
