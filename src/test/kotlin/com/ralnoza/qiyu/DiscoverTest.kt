/*
 * UI tests of the discover tab for user 13800000004: cards, like and pass, the filter sheet, match
 * references, today's theme and the weekly check-in. first recomputes state.discover(me, 20) on
 * each read, so tests copy it into a local before acting. Results are checked both on the stub
 * state and on screen, including the latest toast.
 */
package com.ralnoza.qiyu

import com.ralnoza.qiyu.stubs.ELEMENTS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A tall screen, so that the filter sheet opens fully expanded. */
@Config(qualifiers = "h1000dp")
class DiscoverTest : AppTestBase() {
    private val me get() = user("13800000004")
    private val first get() = state.discover(me, 20).first()

    @Test fun cardsShown() {
        launch("13800000004")
        waitFor("今日还可喜欢 20 次")
        state.discover(me, 20).forEach { waitFor(it.nickname) }
    }

    @Test fun likeAnsweredByALikeOpensAChat() {
        val other = first
        // Because the other user liked first, the tap makes the like mutual, which creates the
        // thread, the notice and the toast.
        state.like(other, me)
        launch("13800000004")
        waitFor(other.nickname)
        tap("喜欢")
        assertNotNull(state.threadOf(me.id, other.id))
        assertTrue(state.notices.any { it.uid == me.id && it.title == "互相喜欢" })
        assertEquals("互相喜欢，已解锁聊天", ShadowToast.getTextOfLatestToast())
        waitFor(other.nickname)
    }

    @Test fun passIsStored() {
        val other = first
        launch("13800000004")
        waitFor(other.nickname)
        tap("跳过")
        assertTrue((me.id to other.id) in state.passes)
    }

    @Test fun filterSheetSavesTheAgeRange() {
        // The methods and weight, which the sheet doesn't show, stay as stored.
        me.useBazi = false; me.weightBazi = 80
        launch("13800000004")
        waitFor("今日还可喜欢 20 次")
        tap("筛选")
        type("最小", "25")
        type("最大", "35")
        tap("应用筛选")
        assertEquals(25 to 35, me.ageMin to me.ageMax)
        assertEquals(false to 80, me.useBazi to me.weightBazi)
        assertFalse(shows("筛选条件"))
    }

    @Test fun filterSheetRefusesAnAgeBelow18() {
        launch("13800000004")
        tap("筛选")
        // 16 is below 18, so the save is refused: ageMin stays at its stored 18 and the sheet
        // stays open.
        type("最小", "16")
        tap("应用筛选")
        assertEquals("年龄范围需在 18-80 之间，且下限不能大于上限", ShadowToast.getTextOfLatestToast())
        assertEquals(18, me.ageMin)
        assertTrue(shows("筛选条件"))
    }

    @Test fun matchReferencesShownAndHidden() {
        launch("13800000004")
        waitFor("匹配参考")
        tap("筛选")
        toggle("显示匹配参考")
        tap("应用筛选")
        assertFalse(shows("匹配参考"))
        // Besides the label, the compat score's percentage text from state.compat must be gone
        // too.
        assertFalse(shows("${state.compat(me, first).getInt("score")}%"))
    }

    @Test fun todaysThemeShows() {
        // The expected theme object is chosen by ELEMENTS[stemOf(today) / 2] within data's "today"
        // object.
        val theme = state.data.getJSONObject("today").getJSONObject(ELEMENTS[state.stemOf(state.today()) / 2])
        launch("13800000004")
        waitFor("今日主题 · ${theme.getString("name")}")
        assertTrue(shows(theme.getString("title")))
    }

    @Test fun checkInMarksTheWeek() {
        val points = me.points
        launch("13800000004")
        waitFor("已签 0 / 7")
        tap("签到")
        waitFor("已签 1 / 7")
        assertTrue(state.today() in me.checkins)
        // A check-in adds 10 points and moves the week counter from 0 to 1.
        assertEquals(points + 10, me.points)
        assertTrue(shows("今日已签到"))
    }
}
