/*
 * Runs AppViewModel directly, without any UI, against a StubServer started for each test and
 * reached through pointAppAt. signIn writes a session id into the qiyu_session preferences, so
 * later requests run as that user. until pumps the main looper because the view-model's coroutines
 * resume there. Each test checks the view-model's state flow and also the server state, read under
 * its lock.
 */
package com.ralnoza.qiyu

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralnoza.qiyu.model.MatchPrefs
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.stubs.Conversation
import com.ralnoza.qiyu.stubs.StubServer
import com.ralnoza.qiyu.stubs.User
import com.ralnoza.qiyu.stubs.pointAppAt
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.Boot
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    private val server = StubServer()
    private val s get() = server.state
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("qiyu_session", Context.MODE_PRIVATE)
    private val vm by lazy { AppViewModel() }
    private val st get() = vm.state.value

    @Before fun up() {
        pointAppAt(server.start())
        // Http is initialised with the app context before any request, and clearSession makes
        // every test start without a session.
        Http.init(ApplicationProvider.getApplicationContext()); Http.clearSession()
    }

    @After fun down() = server.shutdown()

    private fun signIn(phone: String): User = synchronized(s) {
        // login returns a pair whose second part is the session id. commit writes it
        // synchronously, so it is in place before the view-model reads it.
        prefs.edit().putString("qiyu_sid", s.login(phone, s.sendCode(phone), "").second).commit()
        s.userByPhone(phone)!!
    }

    /** Runs the main looper until [cond] holds (the view-model's coroutines resume there). */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Idles the main looper every 20 ms for up to 5 seconds, then asserts once more so a
        // timeout fails the test.
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    @Test fun bootstrapFollowsTheSession() {
        // This instance bootstraps before any sign-in, so it must end logged out.
        val out = AppViewModel().apply { bootstrap() }
        until { out.state.value.boot != Boot.LOADING }
        assertEquals(Boot.LOGGED_OUT, out.state.value.boot)
        val u = signIn("13800000001")
        // The flag is set before bootstrap so the loaded state reports showMatchRef as false.
        Http.setFlag(Http.FLAG_SHOW_MATCH_REF, false)
        vm.bootstrap()
        until { st.boot != Boot.LOADING }
        assertEquals(Boot.READY, st.boot)
        assertEquals(u.id, st.me!!.id)
        assertFalse(st.showMatchRef)
        // Match refs and today's data arrive after READY, so they are awaited separately.
        until { st.matchRefs.isNotEmpty() && st.today != null }
    }

    @Test fun savePrefsClampsAndKeepsPrefsOnError() {
        val u = signIn("13800000001")
        var done = 0
        // Out-of-range input is clamped: age 10 becomes 18, 120 becomes 99 and weight 150 becomes
        // 100. The server stores the clamped values.
        vm.savePrefs(10, 120, true, lunarWeight = 150) { done++ }
        until { done == 1 }
        assertEquals(MatchPrefs(18, 99, true, true, true, 100), st.prefs)
        synchronized(s) { assertEquals(listOf(18, 99, 100), listOf(u.ageMin, u.ageMax, u.weightBazi)) }
        // A minimum of 50 above a maximum of 30 is refused with a toast instead of being swapped.
        // The callback is not called and the last good prefs stay.
        vm.savePrefs(50, 30, false) { done++ }
        until { st.toast == "年龄范围不正确" }
        assertEquals(1, done)
        assertEquals(99, st.prefs!!.ageMax)
    }

    @Test fun markNoticeReadLowersNoticesNotChats() {
        val u = signIn("13800000001")
        synchronized(s) {
            val peer = s.userByPhone("13800000002")!!
            repeat(3) { s.notify(u.id, "通知$it", "内容") }
            // One message from the peer in a new thread gives exactly one unread chat, counted
            // apart from the notices.
            s.postMessage(Conversation(s.nextId(), u.id, peer.id, s.now()).also { s.threads[it.id] = it }, peer, "text", "你好")
        }
        vm.loadThreads(); vm.loadNotices()
        until { st.unread == 1 && st.notices.size >= 3 }
        val before = st.noticeUnread
        // Marking one notice read lowers noticeUnread by one on the view-model and on the server;
        // unread chats stay at 1.
        vm.markNoticeRead(st.notices.first { !it.read }.id)
        until { st.noticeUnread == before - 1 }
        assertEquals(1, st.unread)
        assertEquals(before - 1, synchronized(s) { s.notices.count { it.uid == u.id && !it.read } })
    }

    @Test fun likeUserCallsOnMutualOnlyWhenLikedBack() {
        val me = signIn("13800000001")
        vm.loadDiscover()
        until { st.discover.size >= 2 }
        // Takes the first two discover cards; fan is then made to like me first, plain is not.
        val (plain, fan) = st.discover.take(2).map { it.user.id }
        synchronized(s) { s.like(s.user(fan), me) }
        val left = st.likesLeft
        var done = 0; var mutual = 0
        vm.likeUser(plain, { done++ }, { mutual++ })
        until { done == 1 }
        assertEquals(0, mutual)
        vm.likeUser(fan, { done++ }, { mutual++ })
        until { done == 2 }
        assertEquals(1, mutual)
        assertNotNull(synchronized(s) { s.threadOf(me.id, fan) })
        // Each like spends one from likesLeft, and both liked users leave the discover list.
        assertEquals(left - 2, st.likesLeft)
        assertTrue(st.discover.none { it.user.id == plain || it.user.id == fan })
    }

    @Test fun sendCodeHandsBackTheDemoCodeOrNull() {
        val codes = mutableListOf<String?>()
        vm.sendCode("13900000009") { codes += it }
        until { codes.size == 1 }
        // A valid number hands back the code the server issued; "123" gives null and the format
        // toast.
        assertEquals(s.codeFor("13900000009"), codes[0])
        vm.sendCode("123") { codes += it }
        until { codes.size == 2 }
        assertNull(codes[1])
        assertEquals("手机号格式不正确", st.toast)
    }

    @Test fun deactivateWithReasonSignsOutOnlyOnSuccess() {
        val u = signIn("13800000001")
        vm.bootstrap()
        until { st.boot == Boot.READY }
        // deactivate suspends, so it runs here under runBlocking. The reason is stored trimmed,
        // and success signs out and removes the stored sid.
        val r = runBlocking { vm.deactivate(" 不想用了 ") }
        assertTrue(r!!.optBoolean("success"))
        assertEquals(Boot.LOGGED_OUT, st.boot)
        assertTrue(u.deactivated); assertEquals("不想用了", u.deactivateReason)
        assertNull(prefs.getString("qiyu_sid", null))

        val other = signIn("13800000002")
        // A second server that answers with a refusal. qiyu.base is pointed at it only after vm2
        // has reached READY against the main server.
        val refusing = MockWebServer().apply { enqueue(MockResponse().setBody("""{"success":false,"error":"尚有未完成订单"}""")); start() }
        val vm2 = AppViewModel().apply { bootstrap() }
        until { vm2.state.value.boot == Boot.READY }
        System.setProperty("qiyu.base", refusing.url("/").toString().trimEnd('/'))
        try {
            assertEquals("尚有未完成订单", runBlocking { vm2.deactivate("x") }!!.optString("error"))
        } finally { refusing.shutdown() }
        // A refused deactivation keeps the view-model READY, the account active and the stored
        // sid.
        assertEquals(Boot.READY, vm2.state.value.boot)
        assertFalse(other.deactivated)
        assertNotNull(prefs.getString("qiyu_sid", null))
    }
}
