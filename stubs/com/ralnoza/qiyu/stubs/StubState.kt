/*
 * Stands in for the Qiyu server's database and business rules: the in-memory state that
 * StubServer's endpoints read and change, loaded from stubs/data.json, plus the rules (sign-in
 * codes, compatibility, discover, likes, chats, gifts, check-in, lottery, profile score).
 *
 * Compatibility rule (stand-in for the real birth-chart matching):
 *  - Each person's "day master" is the element of the heavenly stem of their birth day:
 *    stem = (days since 2000-01-01 + 4) mod 10 (2000-01-01 was a 戊 day), elements by stem pairs
 *    甲乙 木, 丙丁 火, 戊己 土, 庚辛 金, 壬癸 水.
 *  - Birth-chart part: same element 78, one generates the other (木→火→土→金→水→木) 90, one
 *    controls the other 62.
 *  - Star-sign part: sun signs of the same element 85, fire–air or earth–water 80, others 65.
 *  - The viewer's preferences mix them: both methods on → weighted by weight_bazi (percent for the
 *    birth-chart part), one on → that part, none → 70. Without both birth dates the score is 60.
 *  - Label: ≥85 非常契合, ≥75 比较契合, ≥65 可以磨合, else 需要经营.
 */
package com.ralnoza.qiyu.stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.random.Random
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class ApiFail(val code: Int, val detail: String) : Exception(detail)
fun fail(code: Int, detail: String): Nothing = throw ApiFail(code, detail)

private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
val ELEMENTS = listOf("木", "火", "土", "金", "水")

class User(val id: Int, var phone: String, val createdAt: LocalDateTime) {
    var nickname = ""; var gender = ""; var seekGender = ""; var city = ""; var bio = ""; var avatar = ""
    var birthDate = ""; var birthTime = ""; var birthCity = ""
    var verified = false; var points = 0; var onboarding = "social"; var deactivated = false; var deactivateReason = ""
    var ageMin = 18; var ageMax = 60; var cityPriority = false; var useBazi = true; var useAstro = true; var weightBazi = 58
    val privacy = JSONObject()
    val checkins = sortedSetOf<LocalDate>()
    var lastSeen: LocalDateTime? = null
    var invitedBy = 0; var inviteRewarded = false
    val skins = mutableSetOf<String>(); val applied = mutableMapOf<String, String>()
    var avatarStatus = "none"; var avatarPhoto = ""; var avatarNote = ""; val avatarApplies = mutableListOf<LocalDate>()
    var realStatus = "none"; var realName = ""; var realIdNo = ""
    var lotteryPity = 0
    val inviteCode get() = "QY${1000 + id}"
    val birth: LocalDate? get() = runCatching { LocalDate.parse(birthDate) }.getOrNull()
    val hour: Int? get() = runCatching { LocalTime.parse(birthTime).hour }.getOrNull()
}

class Conversation(val id: Int, val a: Int, val b: Int, val at: LocalDateTime) {
    val hiddenFor = mutableSetOf<Int>(); val lastRead = mutableMapOf<Int, Int>()
    fun peer(uid: Int) = if (uid == a) b else a
}
class Message(val id: Int, val tid: Int, val sender: Int, val kind: String, val body: String, val at: LocalDateTime)
class Post(val id: Int, val author: Int, val text: String, val scene: String, val scope: String, val media: JSONArray, val at: LocalDateTime) {
    val likes = mutableSetOf<Int>(); val comments = mutableListOf<Comment>()
}
class Comment(val id: Int, val author: Int, val text: String, val at: LocalDateTime)
class Notice(val id: Int, val uid: Int, val title: String, val body: String, val at: LocalDateTime, var read: Boolean = false)
class GiftSent(val id: Int, val from: Int, val to: Int, val key: String, val name: String, val price: Int, val at: LocalDateTime, val postId: Int = 0, var redeemedSkin: String = "")
class Block(val id: Int, val by: Int, val target: Int, val reason: String, val at: LocalDateTime)
class Report(val from: Int, val target: Int, val reason: String, val at: LocalDateTime, val postId: Int = 0)
class Ticket(val id: Int, val uid: Int, val category: String, val content: String, val contact: String, val at: LocalDateTime) {
    val replies = mutableListOf<Reply>(); var staffSeen = 0
}
class Reply(val fromStaff: Boolean, val content: String, val at: LocalDateTime)
class Draw(val uid: Int, val name: String, val points: Int, val pity: Boolean, val at: LocalDateTime)
class Upload(val bytes: ByteArray, val mime: String)

class StubState(val data: JSONObject) {
    /** The clock every rule reads; tests may move it to another day. */
    var now: () -> LocalDateTime = { LocalDateTime.now().withNano(0) }
    fun today(): LocalDate = now().toLocalDate()
    fun ts(t: LocalDateTime): String = t.format(TS)

    val rules: JSONObject = data.getJSONObject("rules")
    private val random = Random(System.nanoTime())
    private var seq = 0
    fun nextId() = ++seq

    val users = linkedMapOf<Int, User>()
    val sessions = mutableMapOf<String, Int>()
    val codes = mutableMapOf<String, String>()
    val likes = mutableSetOf<Pair<Int, Int>>()
    val likeDays = mutableListOf<Pair<Int, LocalDate>>()
    val passes = mutableSetOf<Pair<Int, Int>>()
    val threads = linkedMapOf<Int, Conversation>()
    val messages = mutableListOf<Message>()
    val posts = mutableListOf<Post>()
    val notices = mutableListOf<Notice>()
    val giftsSent = mutableListOf<GiftSent>()
    val blocks = mutableListOf<Block>()
    val reports = mutableListOf<Report>()
    val tickets = mutableListOf<Ticket>()
    val draws = mutableListOf<Draw>()
    val uploads = mutableMapOf<String, Upload>()
    val sockets = mutableMapOf<Int, MutableList<WebSocket>>()
    /** The latest version the version file reports; -Dqiyu.stubs.version_code / version_name or tests may change it. */
    var versionCode = System.getProperty("qiyu.stubs.version_code")?.toIntOrNull() ?: data.getJSONObject("app_version").getInt("version_code")
    var versionName = System.getProperty("qiyu.stubs.version_name") ?: data.getJSONObject("app_version").getString("version_name")

    init {
        val seeds = data.getJSONArray("users")
        for (i in 0 until seeds.length()) {
            val o = seeds.getJSONObject(i)
            newUser(o.getString("phone")).apply {
                patch(o); onboarding = "done"; verified = o.optBoolean("verified"); points = o.optInt("points")
            }
        }
        val ps = data.getJSONArray("posts")
        for (i in 0 until ps.length()) {
            val o = ps.getJSONObject(i)
            posts += Post(nextId(), userByPhone(o.getString("author_phone"))!!.id, o.getString("text"), o.optString("scene"), o.optString("comment_scope", "mutual"), JSONArray(), now())
        }
    }

    fun codeFor(phone: String): String? = codes[phone]
    fun userByPhone(phone: String): User? = users.values.firstOrNull { it.phone == phone && !it.deactivated }
    fun user(id: Int): User = users[id]?.takeIf { !it.deactivated } ?: fail(404, "用户不存在")
    fun skinCatalog(): List<JSONObject> = data.getJSONArray("skins").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    fun giftCatalog(): List<JSONObject> = data.getJSONArray("gifts").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun newUser(phone: String): User = User(nextId(), phone, now()).also { u ->
        u.points = rules.optInt("new_user_points")
        skinCatalog().filter { it.optBoolean("free") }.forEach { u.skins += it.getString("key"); u.applied[it.getString("slot")] = it.getString("key") }
        users[u.id] = u
    }

    // ---------- sign-in ----------
    fun sendCode(phone: String): String {
        if (!Regex("1\\d{10}").matches(phone)) fail(400, "手机号格式不正确")
        return (100000 + random.nextInt(900000)).toString().also { codes[phone] = it }
    }

    fun login(phone: String, code: String, invite: String): Pair<User, String> {
        if (code.isBlank() || codes[phone] != code) fail(400, "验证码错误或已过期")
        val u = userByPhone(phone) ?: run {
            val inviter = if (invite.isBlank()) null else users.values.firstOrNull { it.inviteCode == invite.uppercase() && !it.deactivated } ?: fail(400, "邀请码无效")
            newUser(phone).also { it.invitedBy = inviter?.id ?: 0 }
        }
        codes.remove(phone)
        val token = java.util.UUID.randomUUID().toString().replace("-", "")
        sessions[token] = u.id
        return u to token
    }

    /** Applies the profile keys present in o; used by the data file, /api/me/social, /api/me/destiny and PATCH /api/me. */
    fun User.patch(o: JSONObject) {
        fun s(k: String, set: (String) -> Unit) { if (o.has(k)) set(if (o.isNull(k)) "" else o.optString(k).trim()) }
        s("nickname") { if (it.isBlank()) fail(400, "昵称不能为空"); if (it.length > 20) fail(400, "昵称最多 20 个字"); nickname = it }
        s("gender") { gender = it }; s("seek_gender") { seekGender = it }; s("city") { city = it.take(20) }
        s("bio") { bio = it.take(200) }; s("avatar") { avatar = it }; s("birth_city") { birthCity = it.take(20) }
        s("birth_date") { if (it.isNotBlank() && runCatching { LocalDate.parse(it) }.isFailure) fail(400, "出生日期格式应为 YYYY-MM-DD"); birthDate = it }
        s("birth_time") { if (it.isNotBlank() && runCatching { LocalTime.parse(it) }.isFailure) fail(400, "出生时间格式应为 HH:MM"); birthTime = it }
        if (o.optBoolean("clear_time")) birthTime = ""
    }

    /** Moves onboarding on from `from` only; finishing it rewards the inviter. */
    fun advance(u: User, from: String, to: String) {
        if (u.onboarding != from) return
        u.onboarding = to
        if (to == "done" && u.invitedBy != 0 && !u.inviteRewarded) {
            u.inviteRewarded = true
            users[u.invitedBy]?.let { it.points += rules.optInt("invite_points") }
        }
    }

    fun age(u: User) = u.birth?.let { Period.between(it, today()).years } ?: 0
    fun streak(u: User): Int {
        var d = if (today() in u.checkins) today() else today().minusDays(1)
        var n = 0
        while (d in u.checkins) { n++; d = d.minusDays(1) }
        return n
    }

    // ---------- compatibility (rule at the top of this file) ----------
    fun stemOf(d: LocalDate) = Math.floorMod(ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 1), d) + 4, 10L).toInt()
    fun element(stem: Int) = ELEMENTS[stem / 2]
    fun dayMaster(u: User) = u.birth?.let { element(stemOf(it)) }
    /** Elements of the year, month, day and (when known) hour stems. */
    fun pillars(u: User): List<String> {
        val b = u.birth ?: return emptyList()
        val day = stemOf(b)
        val stems = mutableListOf(Math.floorMod(b.year - 4, 10), Math.floorMod(b.year * 12 + b.monthValue + 2, 10), day)
        u.hour?.let { stems += (day * 2 + (it + 1) / 2 % 12) % 10 }
        return stems.map { element(it) }
    }
    /** 0 same, 1 a generates b, 2 b generates a, 3 a controls b, 4 b controls a. */
    fun relation(a: String, b: String): Int {
        val i = ELEMENTS.indexOf(a); val j = ELEMENTS.indexOf(b)
        return when (j) { i -> 0; (i + 1) % 5 -> 1; (i + 4) % 5 -> 2; (i + 2) % 5 -> 3; else -> 4 }
    }
    private fun signElement(d: LocalDate): Int {
        val cut = intArrayOf(20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22)[d.monthValue - 1]
        return (if (d.dayOfMonth >= cut) d.monthValue + 9 else d.monthValue + 8) % 12 % 4
    }

    fun compat(viewer: User, other: User): JSONObject {
        val a = viewer.birth; val b = other.birth
        if (a == null || b == null) return JSONObject().put("score", 60).put("label", "资料待完善").put("summary", "双方填写出生信息后可查看契合度")
        val rel = relation(dayMaster(viewer)!!, dayMaster(other)!!)
        val bazi = when (rel) { 0 -> 78; 1, 2 -> 90; else -> 62 }
        val sa = signElement(a); val sb = signElement(b)
        val astro = if (sa == sb) 85 else if ((sa - sb) % 2 == 0) 80 else 65
        val score = when {
            viewer.useBazi && viewer.useAstro -> (bazi * viewer.weightBazi + astro * (100 - viewer.weightBazi)) / 100
            viewer.useBazi -> bazi
            viewer.useAstro -> astro
            else -> 70
        }
        val label = when { score >= 85 -> "非常契合"; score >= 75 -> "比较契合"; score >= 65 -> "可以磨合"; else -> "需要经营" }
        val summary = when (rel) { 0 -> "性格相近，容易懂彼此"; 1, 2 -> "性格互补，相处省力"; else -> "节奏不同，多沟通会更顺" }
        return JSONObject().put("score", score).put("label", label).put("summary", summary)
    }

    // ---------- relations ----------
    fun blocked(a: Int, b: Int) = blocks.any { (it.by == a && it.target == b) || (it.by == b && it.target == a) }
    fun mutual(a: Int, b: Int) = (a to b) in likes && (b to a) in likes
    fun likesLeft(u: User) = rules.optInt("daily_likes") - likeDays.count { it.first == u.id && it.second == today() }

    /** Preference filter and order of the discover list. */
    fun discover(me: User, limit: Int): List<User> {
        val seek = norm(me.seekGender)
        return users.values.filter { o ->
            o.id != me.id && !o.deactivated && o.onboarding == "done" && (me.id to o.id) !in likes && (me.id to o.id) !in passes &&
                !blocked(me.id, o.id) && (seek.isEmpty() || norm(o.gender) == seek) &&
                (o.birth == null || age(o) in me.ageMin..me.ageMax)
        }.sortedWith(compareByDescending<User> { me.cityPriority && it.city.isNotBlank() && it.city == me.city }
            .thenByDescending { compat(me, it).getInt("score") }).take(limit)
    }
    private fun norm(g: String) = when (g) { "男", "male" -> "男"; "女", "female" -> "女"; else -> "" }

    /** A like counts against the daily allowance; a like answered by a like opens a thread and tells both. */
    fun like(me: User, target: User): Boolean {
        if (target.id == me.id) fail(400, "不能喜欢自己")
        if (blocked(me.id, target.id)) fail(403, "无法操作该用户")
        if ((me.id to target.id) !in likes) {
            if (likesLeft(me) <= 0) fail(429, "今日喜欢次数已用完，明天再来")
            likes += me.id to target.id; likeDays += me.id to today(); passes.remove(me.id to target.id)
            if (mutual(me.id, target.id)) {
                val t = threadOf(me.id, target.id) ?: Conversation(nextId(), me.id, target.id, now()).also { threads[it.id] = it }
                t.hiddenFor.clear()
                for ((to, other) in listOf(me to target, target to me))
                    if (to.privacy.optBoolean("match_notify", true)) notify(to.id, "互相喜欢", "你和${other.nickname}互相喜欢了，去聊聊吧")
            }
        }
        return mutual(me.id, target.id)
    }

    fun threadOf(a: Int, b: Int) = threads.values.firstOrNull { (it.a == a && it.b == b) || (it.a == b && it.b == a) }
    fun thread(me: User, tid: Int): Conversation = threads[tid]?.takeIf { me.id == it.a || me.id == it.b } ?: fail(404, "会话不存在")
    fun notify(uid: Int, title: String, body: String) { notices += Notice(nextId(), uid, title, body, now()) }
    fun unread(t: Conversation, uid: Int) = messages.count { it.tid == t.id && it.sender != uid && it.id > (t.lastRead[uid] ?: 0) }

    /** Stores a message, shows the thread again to both and pushes the message to the thread's open sockets. */
    fun postMessage(t: Conversation, from: User, kind: String, body: String): Message {
        if (blocked(t.a, t.b)) fail(403, "对方已不可联系")
        if (body.isBlank()) fail(400, "消息不能为空")
        val m = Message(nextId(), t.id, from.id, kind, body.take(500), now())
        messages += m; t.hiddenFor.clear(); t.lastRead[from.id] = m.id
        sockets[t.id].orEmpty().forEach { it.send(msgJson(m).toString()) }
        return m
    }
    fun msgJson(m: Message) = JSONObject().put("id", m.id).put("kind", m.kind).put("body", m.body).put("sender_id", m.sender).put("created_at", ts(m.at))

    /** A gift costs the sender its price in points; the receiver gains them and finds the gift in the cabinet. */
    fun giveGift(from: User, to: User, key: String, postId: Int = 0): GiftSent {
        val g = giftCatalog().firstOrNull { it.getString("key") == key } ?: fail(404, "礼物不存在")
        val price = g.getInt("price")
        if (to.id == from.id) fail(400, "不能给自己送礼物")
        if (blocked(from.id, to.id)) fail(403, "对方已不可联系")
        if (from.points < price) fail(400, "积分不足")
        from.points -= price; to.points += price
        return GiftSent(nextId(), from.id, to.id, key, g.getString("name"), price, now(), postId).also { giftsSent += it }
    }

    fun sendGift(t: Conversation, from: User, key: String) {
        val g = giveGift(from, user(t.peer(from.id)), key)
        postMessage(t, from, "gift", "送出礼物「${g.name}」")
    }

    /** Check-in once a day: base points, plus a bonus from the configured streak on. */
    fun checkin(u: User): Pair<Int, Int> {
        if (today() in u.checkins) fail(400, "今天已经签到过了")
        u.checkins += today()
        val gained = rules.optInt("checkin_points")
        val bonus = if (streak(u) >= rules.optInt("checkin_bonus_from")) rules.optInt("checkin_bonus") else 0
        u.points += gained + bonus
        return gained to bonus
    }

    /** One paid draw a time, capped per day; the top prize comes at the latest on the pity_every-th draw. */
    fun draw(u: User): Draw {
        val cfg = data.getJSONObject("lottery")
        if (drawsLeft(u) <= 0) fail(400, "今天的抽奖次数已用完")
        if (u.points < cfg.getInt("cost")) fail(400, "积分不足")
        u.points -= cfg.getInt("cost")
        val prizes = cfg.getJSONArray("prizes").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val pity = u.lotteryPity + 1 >= cfg.getInt("pity_every")
        var roll = random.nextDouble()
        val prize = if (pity) prizes.first { it.optBoolean("top") } else prizes.firstOrNull { roll -= it.getDouble("odds"); roll < 0 } ?: prizes.last()
        u.lotteryPity = if (prize.optBoolean("top")) 0 else u.lotteryPity + 1
        u.points += prize.optInt("points")
        return Draw(u.id, prize.getString("name"), prize.optInt("points"), pity, now()).also { draws += it }
    }
    fun drawsLeft(u: User) = data.getJSONObject("lottery").getInt("cap") - draws.count { it.uid == u.id && it.at.toLocalDate() == today() }

    /** Profile completeness: each filled item earns its share of 100. */
    fun scoreItems(u: User): List<JSONObject> {
        fun item(k: String, label: String, full: Int, action: String, done: Boolean, tip: String) = JSONObject().put("key", k).put("label", label)
            .put("full", full).put("got", if (done) full else 0).put("done", done).put("action", action).put("tip", tip)
        return listOf(
            item("nickname", "昵称与性别", 10, "edit", u.nickname.isNotBlank() && u.gender.isNotBlank(), "填写昵称和性别"),
            item("city", "所在城市", 10, "edit", u.city.isNotBlank(), "填写城市，同城推荐更准"),
            item("bio", "个人简介", 15, "edit", u.bio.isNotBlank(), "写几句关于你的话"),
            item("avatar", "头像", 15, "avatar", u.avatar.isNotBlank(), "上传一张本人照片"),
            item("birth", "出生信息", 20, "edit", u.birthDate.isNotBlank(), "填写出生日期，生成性格画像"),
            item("avatar_verified", "头像认证", 15, "avatar", u.verified, "完成头像认证，更受信任"),
            item("realname", "实名认证", 15, "realname", u.realStatus == "approved", "完成实名认证"),
        )
    }

    /** A staff answer to a ticket (the stand-in has no staff console): stored as a reply and a notice. */
    fun staffReply(ticketId: Int, text: String) {
        val t = tickets.first { it.id == ticketId }
        t.replies += Reply(true, text, now())
        notify(t.uid, "客服回复", text)
    }
}
