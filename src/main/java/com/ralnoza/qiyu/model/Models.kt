/*
 * Turns server JSON objects into the app's model types, one extension function per type. Each
 * reads fields through the null-aware helpers, so missing or null keys fall back to defaults.
 * Several accept alternative key names or wrapper objects. Nested objects reuse `toProfile` and
 * `toComment`. Avatar keys and media paths become absolute addresses on one fixed host.
 */
package com.ralnoza.qiyu.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * `isNull` is true for both an absent key and an explicit JSON null, so either case returns the
 * default. These helpers use that check for every field.
 */
private fun JSONObject.readString(key: String, default: String = ""): String =
    if (isNull(key)) default else optString(key, default)

private fun JSONObject.readInt(key: String, default: Int = 0): Int =
    if (isNull(key)) default else optInt(key, default)

private fun JSONObject.readBoolean(key: String, default: Boolean = false): Boolean =
    if (isNull(key)) default else optBoolean(key, default)

/**
 * A blank key gives an empty string. A value already starting with "http" is returned unchanged.
 * Any other key is used as a file name, so "a1" becomes ".../avatars/a1.png".
 */
fun avatarUrl(key: String): String {
    if (key.isBlank()) return ""
    if (key.startsWith("http")) return key
    return System.getProperty("qiyu.media", "https://www.app-host.example") + "/static/v3/avatars/$key.png"
}

/**
 * A relative path is appended directly after the host, so it needs its own leading slash:
 * "/u/1.jpg" yields host + "/u/1.jpg".
 */
fun mediaUrl(path: String): String =
    if (path.startsWith("http")) path else System.getProperty("qiyu.media", "https://www.app-host.example") + path

fun JSONObject.toProfile() = Profile(
    id = readInt("id"),
    nickname = readString("nickname"),
    gender = readString("gender"),
    city = readString("city"),
    bio = readString("bio"),
    avatar = readString("avatar"),
    age = readInt("age"),
    active = readString("active"),
    verified = readBoolean("verified"),
    phone = readString("phone"),
    points = readInt("points"),
    checkedInToday = readBoolean("checked_in_today"),
    streak = readInt("checkin_streak"),
    liked = readBoolean("liked"),
    likedMe = readBoolean("liked_me"),
    mutual = readBoolean("mutual"),
    onboarding = readString("onboarding"),
    seekGender = readString("seek_gender"),
    ageMin = readInt("age_min"),
    ageMax = readInt("age_max"),
)

fun JSONObject.toComment(): Comment {
    // The author may arrive under "author" or "user". Without either, the name comes from the flat
    // "author_name" field and the avatar stays empty.
    val au = optJSONObject("author") ?: optJSONObject("user")
    return Comment(
        id = readInt("id"),
        text = readString("text").ifBlank { readString("body") },
        whenText = readString("when").ifBlank { readString("created_at") },
        authorName = au?.readString("nickname") ?: readString("author_name"),
        authorAvatar = au?.readString("avatar") ?: "",
    )
}

fun JSONObject.toPost(): Post {
    val media = optJSONArray("media") ?: JSONArray()
    // A media entry may be a bare path string or an object carrying "url" (or "path" when url is
    // blank). Entries of any other type are dropped.
    val images = (0 until media.length()).mapNotNull { idx ->
        when (val item = media.opt(idx)) {
            is String -> mediaUrl(item)
            is JSONObject -> mediaUrl(item.readString("url").ifBlank { item.readString("path") })
            else -> null
        }
    }
    val ca = optJSONArray("comments") ?: JSONArray()
    val cmts = (0 until ca.length()).mapNotNull { ca.optJSONObject(it)?.toComment() }
    val au = optJSONObject("author")
    val compat = au?.optJSONObject("compat")
    val gifts = optJSONObject("gifts")
    return Post(
        id = readInt("id"),
        text = readString("text"),
        scene = readString("scene"),
        media = images,
        whenText = readString("when").ifBlank { readString("created_at").take(10) },
        likes = readInt("likes"),
        liked = readBoolean("liked"),
        canComment = readBoolean("can_comment"),
        commentScope = readString("comment_scope", "mutual"),
        commentCount = readInt("comment_count"),
        giftCount = gifts?.readInt("count") ?: 0,
        author = au?.toProfile(),
        comments = cmts,
        compatScore = compat?.readInt("score") ?: 0,
        compatLabel = compat?.readString("label") ?: "",
    )
}

fun JSONObject.toThread(): ChatThread {
    val id = readInt("id")
    val u = optJSONObject("user")
    // A thread with no user object gets a placeholder peer with id 0. Omitted Profile fields take
    // the constructor's defaults.
    val peer = u?.toProfile() ?: Profile(
        id = 0,
        nickname = "陌生人",
        gender = "",
        city = "",
        bio = "",
        avatar = "",
        age = 0,
        active = "",
        verified = false,
    )
    return ChatThread(
        id = id,
        user = peer,
        preview = readString("preview"),
        lastAt = readString("last_at").replace("T", " ").take(16),
        unread = readInt("unread"),
    )
}

fun JSONObject.toMsg(myUid: Int): Msg {
    // A missing or null sender becomes -1, so `mine` is false for any real user id.
    val sender = if (isNull("sender_id")) -1 else readInt("sender_id")
    return Msg(
        id = readInt("id"),
        kind = readString("kind", "text"),
        body = readString("body"),
        mine = sender == myUid,
        whenText = readString("created_at").replace("T", " ").take(16),
    )
}

fun JSONObject.toToday(): TodayTheme {
    val th = optJSONObject("theme")
    // Turns a JSON array into strings. An absent array gives an empty list.
    fun stringList(k: String): List<String> {
        val a = optJSONArray(k) ?: JSONArray()
        return (0 until a.length()).map { a.optString(it) }
    }
    val dirs = optJSONArray("directions") ?: JSONArray()
    // Without a theme object, the name is empty and the accent and soft colors use the fixed hex
    // defaults. The "directions" objects become name/action pairs, and an entry that is not an
    // object is skipped.
    return TodayTheme(
        date = readString("date"),
        tone = readString("tone"),
        name = th?.readString("name") ?: "",
        accent = th?.readString("accent") ?: "#8A6A4F",
        soft = th?.readString("soft") ?: "#F3EDE6",
        title = readString("title"),
        note = readString("note"),
        tips = stringList("life_tips"),
        luckyName = optJSONObject("lucky_color")?.readString("name") ?: "",
        luckyHex = optJSONObject("lucky_color")?.readString("hex") ?: "#212121",
        outfit = stringList("outfit"),
        directions = (0 until dirs.length()).mapNotNull { i ->
            dirs.optJSONObject(i)?.let { it.readString("name") to it.readString("action") }
        }
    )
}

fun JSONObject.toDiscover(): DiscoverCard? {
    // Returns null when there is no user object, so callers must drop such entries. A top-level
    // "compat" object takes precedence over one nested in the user.
    val u = optJSONObject("user") ?: return null
    val compat = optJSONObject("compat") ?: u.optJSONObject("compat")
    return DiscoverCard(
        user = u.toProfile(),
        score = compat?.readInt("score") ?: 0,
        label = compat?.readString("label") ?: "",
        summary = compat?.readString("summary") ?: "",
    )
}

fun JSONObject.toNotice() = Notice(
    id = readInt("id"),
    title = readString("title"),
    body = readString("body"),
    campaignId = if (isNull("campaign_id")) 0 else readInt("campaign_id"),
    whenText = readString("created_at").replace("T", " ").take(16),
    read = readBoolean("read"),
)

/**
 * The object itself is the profile. The score comes from a "compat" object, otherwise from a flat
 * "compatibility" number, otherwise 0.
 */
fun JSONObject.toLiker(): DiscoverCard {
    val compat = optJSONObject("compat")
    return DiscoverCard(
        user = toProfile(),
        score = compat?.readInt("score") ?: if (isNull("compatibility")) 0 else readInt("compatibility"),
        label = compat?.readString("label") ?: "",
        summary = compat?.readString("summary") ?: "",
    )
}

fun JSONObject.toPrefs(): MatchPrefs {
    // Prefs may be wrapped in "user" or "prefs", or sit at top level. Defaults are ages 18–60,
    // both methods on, and weight 58.
    val src = optJSONObject("user") ?: optJSONObject("prefs") ?: this
    return MatchPrefs(
        ageMin = src.readInt("age_min", 18),
        ageMax = src.readInt("age_max", 60),
        cityPriority = src.optBoolean("city_priority", false),
        useLunar = src.optBoolean("use_bazi", true),
        useSolar = src.optBoolean("use_astro", true),
        lunarWeight = src.readInt("weight_bazi", 58),
    )
}
