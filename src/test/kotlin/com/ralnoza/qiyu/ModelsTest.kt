/*
 * Checks the JSON-to-model converters on their own: each test builds a JSONObject by hand, runs
 * one to* extension and compares fields. The tests cover nulls and missing keys falling back to
 * defaults, which JSON place a score is read from, and how avatar and media paths are joined to
 * the media host. No server runs; the host comes from a system property set before each test.
 */
package com.ralnoza.qiyu

import com.ralnoza.qiyu.model.MatchPrefs
import com.ralnoza.qiyu.model.avatarUrl
import com.ralnoza.qiyu.model.mediaUrl
import com.ralnoza.qiyu.model.toDiscover
import com.ralnoza.qiyu.model.toLiker
import com.ralnoza.qiyu.model.toMsg
import com.ralnoza.qiyu.model.toPost
import com.ralnoza.qiyu.model.toPrefs
import com.ralnoza.qiyu.model.toProfile
import com.ralnoza.qiyu.model.toThread
import com.ralnoza.qiyu.model.toToday
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private fun j(s: String) = JSONObject(s)

    @Before fun host() { System.setProperty("qiyu.media", "http://m.test") }

    @Test fun nullAndMissingFieldsFallBackToDefaults() {
        val p = j("""{"id":3,"nickname":null,"age":null,"verified":null}""").toProfile()
        // Explicit nulls count as missing: a null nickname gives "", a null age gives 0, a null
        // verified gives false, and the absent city gives "".
        assertEquals(listOf<Any>(3, "", 0, false, ""), listOf(p.id, p.nickname, p.age, p.verified, p.city))
        val t = j("""{"id":9,"last_at":"2024-05-01T08:30:59"}""").toThread()
        // A thread without a user gets a placeholder user with id 0. The ISO timestamp is shown
        // with a space instead of the T and without seconds.
        assertEquals("陌生人", t.user.nickname); assertEquals(0, t.user.id); assertEquals("2024-05-01 08:30", t.lastAt)
        val d = j("""{"theme":null,"directions":["x",{"name":"东","action":"走"}]}""").toToday()
        // A null theme falls back to fixed default colours. Among the directions, the bare string
        // is dropped and the object becomes a name-to-action pair.
        assertEquals(listOf("#8A6A4F", "#F3EDE6", "#212121", ""), listOf(d.accent, d.soft, d.luckyHex, d.name))
        assertEquals(listOf("东" to "走"), d.directions)
        // Empty JSON gives the default prefs. Otherwise values are read from the nested user
        // object, and any field it omits keeps its default.
        assertEquals(MatchPrefs(18, 60, false, true, true, 58), j("{}").toPrefs())
        assertEquals(MatchPrefs(20, 30, true, false, true, 70),
            j("""{"user":{"age_min":20,"age_max":30,"city_priority":true,"use_bazi":false,"weight_bazi":70}}""").toPrefs())
    }

    @Test fun postMediaAndCompat() {
        val p = j("""{"id":1,"created_at":"2024-05-01T08:30:00","media":["/u/a.jpg",{"url":"","path":"/u/b.jpg"},
            {"url":"https://x.test/c.jpg"},5],"author":{"id":2,"compat":{"score":80,"label":"良缘"}}}""").toPost()
        // Media may be path strings or objects. A blank url falls back to path, relative paths get
        // the media host, absolute URLs pass unchanged, and the number 5 is dropped.
        assertEquals(listOf("http://m.test/u/a.jpg", "http://m.test/u/b.jpg", "https://x.test/c.jpg"), p.media)
        // whenText keeps only the date part, and a post with no comment_scope defaults to mutual.
        assertEquals("2024-05-01", p.whenText); assertEquals("mutual", p.commentScope)
        // The post's compat score and label are read from inside its author object.
        assertEquals(80 to "良缘", p.compatScore to p.compatLabel); assertEquals(2, p.author!!.id)
    }

    @Test fun cardsTakeTheirScoreFromTheRightPlace() {
        // A discover entry without a user object yields null rather than an empty card.
        assertNull(j("""{"compat":{"score":1}}""").toDiscover())
        val c = j("""{"user":{"id":4,"compat":{"score":10}},"compat":{"score":90,"label":"上"}}""").toDiscover()!!
        // The card's score comes from the top-level compat (90), not the user's nested one (10).
        assertEquals(listOf<Any>(4, 90, "上"), listOf(c.user.id, c.score, c.label))
        assertEquals(66, j("""{"id":5,"compatibility":66}""").toLiker().score)
        // For a liker, compat.score (77) wins when present; compatibility (66) is used only
        // without it.
        assertEquals(77, j("""{"id":5,"compatibility":66,"compat":{"score":77}}""").toLiker().score)
    }

    @Test fun avatarAndMediaUrls() {
        // A blank avatar gives an empty URL. A bare name becomes a .png under static/v3/avatars on
        // the media host, and full URLs are kept as they are.
        assertEquals("", avatarUrl(" "))
        assertEquals("http://m.test/static/v3/avatars/f3.png", avatarUrl("f3"))
        assertEquals("https://cdn.test/a.png", avatarUrl("https://cdn.test/a.png"))
        assertEquals("http://m.test/static/v3/avatars/f3.png", j("""{"avatar":"f3"}""").toProfile().avatarUrl)
        assertEquals("http://m.test/media/u/1.jpg", mediaUrl("/media/u/1.jpg"))
        // mediaUrl prefixes only relative paths; an http URL comes back unchanged.
        assertEquals("http://cdn.test/1.jpg", mediaUrl("http://cdn.test/1.jpg"))
    }

    @Test fun messageIsMineOnlyWhenTheSenderIsMe() {
        assertTrue(j("""{"id":1,"sender_id":7}""").toMsg(7).mine)
        assertFalse(j("""{"id":1,"sender_id":8}""").toMsg(7).mine)
        // No sender is never mine, even before my id has loaded (0).
        val m = j("""{"id":1,"sender_id":null}""").toMsg(0)
        // A message without a kind defaults to text.
        assertFalse(m.mine); assertEquals("text", m.kind)
    }
}
