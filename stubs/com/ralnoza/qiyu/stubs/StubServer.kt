/*
 * Stands in for the three hosts the app talks to (qiyu.base: the API at /api/... and the chat
 * WebSocket at /ws/chat/{tid}; qiyu.media: avatars at /static/v3/avatars/{key}.png and uploads at
 * /media/u/{name}; qiyu.update: the version file at /app-version.json and its APK) on one okhttp
 * MockWebServer. Every answer is computed from the in-memory StubState, which starts from
 * stubs/data.json (or the file named by -Dqiyu.stubs.data). Errors answer {"detail": "..."}.
 * Run alone: main() starts it on 127.0.0.1 (port from the first argument or -Dqiyu.port, default a
 * free one), prints the base URL and blocks.
 */
package com.ralnoza.qiyu.stubs

import java.io.File
import java.net.InetAddress
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.CRC32
import java.util.zip.Deflater
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

const val SESSION_COOKIE = "qiyu_sid"

class StubServer(dataFile: File = File(System.getProperty("qiyu.stubs.data") ?: "stubs/data.json")) {
    val state = StubState(JSONObject(dataFile.readText()))
    private val server = MockWebServer()

    fun start(port: Int = 0): String {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(state) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()

    private fun json(o: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())
    private fun bytes(b: ByteArray, mime: String) = MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(b))

    private fun answer(req: RecordedRequest): MockResponse = try {
        route(req)
    } catch (e: ApiFail) {
        json(JSONObject().put("detail", e.detail), e.code)
    } catch (e: org.json.JSONException) {
        json(JSONObject().put("detail", "请求格式错误"), 400)
    } catch (e: Exception) {
        json(JSONObject().put("detail", "服务器错误：$e"), 500)
    }

    private fun sessionUser(req: RecordedRequest): User? {
        val token = req.getHeader("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter("=")
        return token?.let { state.sessions[it] }?.let { state.users[it] }?.takeIf { !it.deactivated }
    }

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val host = "http://" + (req.getHeader("Host") ?: "127.0.0.1:${server.port}")
        val segs = url.pathSegments
        val ids = segs.mapNotNull { it.toIntOrNull() }
        val key = req.method + " /" + segs.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        val body = if (req.getHeader("Content-Type")?.startsWith("application/json") == true)
            req.body.clone().readUtf8().ifBlank { "{}" }.let(::JSONObject) else JSONObject()
        val s = state
        // Media, version file and socket: no session needed for files; the socket checks its own.
        when {
            key.startsWith("GET /static/v3/avatars/") -> return bytes(png(segs.last().removeSuffix(".png")), "image/png")
            key.startsWith("GET /media/u/") -> return s.uploads[segs.last()]?.let { bytes(it.bytes, it.mime) } ?: fail(404, "文件不存在")
            key == "GET /app-version.json" -> return json(version(host))
            // The answer body is one short line of text naming the requested file, not an
            // installable package, even though the Content-Type header declares an Android APK.
            key.startsWith("GET /download/") -> return bytes("QIYU-STUB-APK ${segs.last()}".toByteArray(), "application/vnd.android.package-archive")
            key == "GET /ws/chat/#" -> return socket(req, ids[0])
            key == "POST /api/auth/send_code" -> return json(JSONObject().put("demo_code", s.sendCode(body.optString("phone").trim())))
            key == "POST /api/auth/login" -> {
                val (u, token) = s.login(body.optString("phone").trim(), body.optString("code").trim(), body.optString("invite_code").trim())
                return json(JSONObject().put("user", me(u))).addHeader("Set-Cookie", "$SESSION_COOKIE=$token; Path=/; HttpOnly")
            }
            key == "GET /api/legal/list" -> return json(JSONObject().put("docs", JSONArray(s.data.getJSONArray("legal").let { a ->
                (0 until a.length()).map { a.getJSONObject(it).let { d -> JSONObject().put("key", d.getString("key")).put("title", d.getString("title")).put("version", d.getString("version")) } } })))
            key == "GET /api/legal" -> return json(s.data.getJSONArray("legal").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                .firstOrNull { it.getString("key") == url.queryParameter("doc") } ?: fail(404, "文档不存在"))
            !key.contains(" /api/") -> fail(404, "not found")
        }
        val u = sessionUser(req) ?: fail(401, "请先登录")
        u.lastSeen = s.now()
        val out = JSONObject()
        when (key) {
            "POST /api/auth/logout" -> {
                s.sessions.values.removeIf { it == u.id }
                return json(out.put("ok", true)).addHeader("Set-Cookie", "$SESSION_COOKIE=; Path=/; Max-Age=0")
            }
            "GET /api/runtime" -> out.put("server_time", s.ts(s.now())).put("daily_likes", s.rules.optInt("daily_likes")).put("likes_left", s.likesLeft(u))
            "GET /api/me" -> out.put("user", me(u))
            "PATCH /api/me", "PUT /api/me/social" -> {
                with(s) { u.patch(body) }
                if (key.endsWith("social")) s.advance(u, "social", "destiny")
                out.put("user", me(u))
            }
            "PUT /api/me/destiny" -> {
                if (!body.optBoolean("skip")) {
                    if (body.optString("birth_date").isBlank() && u.birthDate.isBlank()) fail(400, "请填写出生日期")
                    with(s) { u.patch(body) }
                }
                s.advance(u, "destiny", "prefs")
                out.put("user", me(u))
            }
            "PUT /api/me/prefs" -> {
                u.ageMin = body.optInt("age_min", u.ageMin); u.ageMax = body.optInt("age_max", u.ageMax)
                if (u.ageMin > u.ageMax) fail(400, "年龄范围不正确")
                u.cityPriority = body.optBoolean("city_priority", u.cityPriority); u.useBazi = body.optBoolean("use_bazi", u.useBazi)
                u.useAstro = body.optBoolean("use_astro", u.useAstro); u.weightBazi = body.optInt("weight_bazi", u.weightBazi).coerceIn(0, 100)
                s.advance(u, "prefs", "done")
                out.put("user", me(u))
            }
            "GET /api/me/privacy" -> return json(privacy(u))
            "POST /api/me/privacy", "PUT /api/me/privacy" -> {
                body.keys().forEach { k -> if (privacy(u).has(k)) u.privacy.put(k, body.getBoolean(k)) }
                out.put("privacy", privacy(u)).put("user", me(u)).put("message", "已保存")
            }
            "GET /api/me/bazi" -> {
                val p = s.pillars(u)
                out.put("has_bazi", p.isNotEmpty())
                if (p.isNotEmpty()) out.put("detail", JSONObject().put("day_master_wx", s.dayMaster(u)).put("has_hour", u.hour != null)
                    .put("wuxing", JSONObject().also { w -> ELEMENTS.forEach { e -> w.put(e, p.count { it == e }) } }))
            }
            "GET /api/me/bazi/matches" -> out.put("items", JSONArray(s.discover(u, 12).filter { it.birth != null }.map { o ->
                val top = s.pillars(o).groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
                profile(o, u).put("score", s.compat(u, o).getInt("score")).put("top_wx", top)
                    .put("wx_good", s.relation(s.dayMaster(u) ?: top, s.dayMaster(o)!!) in 0..2)
            }))
            "POST /api/me/deactivate" -> {
                if (body.has("confirm") && body.optString("confirm") != "注销账号") fail(400, "请输入“注销账号”确认")
                u.deactivated = true; u.deactivateReason = body.optString("reason").trim()
                s.sessions.values.removeIf { it == u.id }
                out.put("success", true)
            }
            "GET /api/unread" -> out.put("total", visibleThreads(u).sumOf { s.unread(it, u.id) })
                .put("notices", s.notices.count { it.uid == u.id && !it.read })
            "GET /api/daily/today" -> {
                val e = ELEMENTS[s.stemOf(s.today()) / 2]
                val theme = s.data.getJSONObject("today").getJSONObject(e)
                val tone = s.dayMaster(u)?.let { listOf("平稳", "宜付出", "宜主动", "可进取", "宜守")[s.relation(it, e)] } ?: "平稳"
                out.put("date", s.today().toString()).put("tone", tone).put("title", theme.getString("title")).put("note", theme.getString("note"))
                    .put("theme", JSONObject().put("name", theme.getString("name")).put("accent", theme.getString("accent")).put("soft", theme.getString("soft")))
                    .put("life_tips", theme.getJSONArray("life_tips")).put("outfit", theme.getJSONArray("outfit"))
                    .put("lucky_color", theme.getJSONObject("lucky_color")).put("directions", theme.getJSONArray("directions"))
            }
            "GET /api/daily" -> out.put("posts", JSONArray(s.posts.filter { visible(u, it.author) }.sortedByDescending { it.id }
                .take(url.queryParameter("limit")?.toIntOrNull() ?: 30).map { post(it, u) }))
            "POST /api/daily" -> {
                val media = body.optJSONArray("media") ?: JSONArray()
                if (body.optString("text").isBlank() && media.length() == 0) fail(400, "写点什么或加张图片吧")
                val p = Post(s.nextId(), u.id, body.optString("text").trim().take(1000), body.optString("scene"),
                    body.optString("comment_scope").ifBlank { "mutual" }, media, s.now())
                s.posts += p
                out.put("post", post(p, u))
            }
            "POST /api/daily/#/like" -> {
                val p = s.posts.firstOrNull { it.id == ids[0] && visible(u, it.author) } ?: fail(404, "动态不存在")
                if (!p.likes.remove(u.id)) p.likes += u.id
                out.put("liked", u.id in p.likes).put("likes", p.likes.size)
            }
            "POST /api/daily/#/comments" -> {
                val p = s.posts.firstOrNull { it.id == ids[0] && visible(u, it.author) } ?: fail(404, "动态不存在")
                if (!canComment(p, u)) fail(403, "作者设置了评论范围")
                if (body.optString("text").isBlank()) fail(400, "评论不能为空")
                p.comments += Comment(s.nextId(), u.id, body.optString("text").trim().take(300), s.now())
                out.put("comment_count", p.comments.size)
            }
            "POST /api/daily/#/gift" -> {
                val p = s.posts.firstOrNull { it.id == ids[0] && visible(u, it.author) } ?: fail(404, "动态不存在")
                s.giveGift(u, s.user(p.author), body.optString("gift"), p.id); out.put("points", u.points)
            }
            "POST /api/daily/#/report" -> {
                val p = s.posts.firstOrNull { it.id == ids[0] } ?: fail(404, "动态不存在")
                if (body.optString("reason").isBlank()) fail(400, "请选择举报原因")
                s.reports += Report(u.id, p.author, body.getString("reason"), s.now(), p.id); out.put("ok", true)
            }
            "GET /api/daily/rank" -> {
                val today = s.giftsSent.filter { it.at.toLocalDate() == s.today() }
                val byUser = today.groupBy { it.to }.entries.sortedByDescending { e -> e.value.sumOf { it.price } }
                out.put("day", s.today().toString())
                    .put("mine", JSONObject().put("points", today.filter { it.to == u.id }.sumOf { it.price }).put("count", today.count { it.to == u.id }))
                    .put("list", JSONArray(byUser.filter { visible(u, it.key) }.mapIndexed { i, e ->
                        JSONObject().put("rank", i + 1).put("points", e.value.sumOf { it.price }).put("count", e.value.size).put("user", profile(s.users[e.key]!!, null))
                    }))
            }
            "GET /api/discover" -> out.put("cards", JSONArray(s.discover(u, url.queryParameter("limit")?.toIntOrNull() ?: 20)
                .map { JSONObject().put("user", profile(it, u)) })).put("likes_left", s.likesLeft(u))
            "POST /api/discover/#/like" -> out.put("mutual", s.like(u, s.user(ids[0]))).put("likes_left", s.likesLeft(u))
            "POST /api/discover/#/pass" -> { s.user(ids[0]); s.passes += u.id to ids[0]; out.put("ok", true) }
            "GET /api/likes" -> {
                val others = s.users.values.filter { it.id != u.id && visible(u, it.id) }
                out.put("incoming", JSONArray(others.filter { (it.id to u.id) in s.likes && (u.id to it.id) !in s.likes && (u.id to it.id) !in s.passes }.map { profile(it, u) }))
                    .put("outgoing", JSONArray(others.filter { (u.id to it.id) in s.likes && (it.id to u.id) !in s.likes }.map { profile(it, u) }))
                    .put("mutual", JSONArray(others.filter { s.mutual(u.id, it.id) }.map { profile(it, u) }))
            }
            "GET /api/chats" -> out.put("threads", JSONArray(visibleThreads(u).sortedByDescending { t -> s.messages.lastOrNull { it.tid == t.id }?.id ?: t.id }.map { t ->
                val last = s.messages.lastOrNull { it.tid == t.id }
                JSONObject().put("id", t.id).put("user", profile(s.users[t.peer(u.id)]!!, u))
                    .put("preview", last?.let { if (it.kind == "image") "[图片]" else it.body } ?: "你们互相喜欢了，打个招呼吧")
                    .put("last_at", s.ts(last?.at ?: t.at)).put("unread", s.unread(t, u.id))
            })).put("remaining_new", s.likesLeft(u))
            "GET /api/chats/#" -> {
                val t = s.thread(u, ids[0])
                out.put("user", profile(s.users[t.peer(u.id)]!!, u)).put("gifts", JSONArray(s.giftCatalog()))
                    .put("messages", JSONArray(s.messages.filter { it.tid == t.id }.map { s.msgJson(it) }))
            }
            "POST /api/chats/#/read" -> { val t = s.thread(u, ids[0]); t.lastRead[u.id] = s.messages.lastOrNull { it.tid == t.id }?.id ?: 0; out.put("ok", true) }
            "POST /api/chats/#/messages" -> {
                val kind = body.optString("kind").ifBlank { "text" }
                if (kind != "text" && kind != "image") fail(400, "不支持的消息类型")
                out.put("message", s.msgJson(s.postMessage(s.thread(u, ids[0]), u, kind, body.optString("text").trim())))
            }
            "POST /api/chats/#/gift" -> { s.sendGift(s.thread(u, ids[0]), u, body.optString("gift")); out.put("points", u.points) }
            "DELETE /api/chats/#" -> { s.thread(u, ids[0]).hiddenFor += u.id; out.put("ok", true) }
            "POST /api/checkin" -> s.checkin(u).let { (g, b) -> out.put("gained", g).put("bonus", b).put("streak", s.streak(u)).put("points", u.points) }
            "GET /api/checkin" -> {
                val monday = s.today().with(DayOfWeek.MONDAY)
                out.put("days", JSONArray((0L until 7L).map { monday.plusDays(it) }.mapIndexed { i, d ->
                    val state = when { d == s.today() -> if (d in u.checkins) "today" else "today-empty"; d in u.checkins -> "done"; else -> "other" }
                    JSONObject().put("label", "一二三四五六日"[i].toString()).put("date", d.toString()).put("state", state)
                })).put("streak", s.streak(u))
            }
            "GET /api/notices" -> {
                val mine = s.notices.filter { it.uid == u.id }.sortedByDescending { it.id }
                out.put("notices", JSONArray(mine.map { JSONObject().put("id", it.id).put("title", it.title).put("body", it.body).put("created_at", s.ts(it.at)).put("read", it.read) }))
                    .put("unread", mine.count { !it.read })
            }
            "POST /api/notices/read" -> {
                s.notices.filter { it.uid == u.id && (!body.has("id") || it.id == body.getInt("id")) }.forEach { it.read = true }
                out.put("unread", s.notices.count { it.uid == u.id && !it.read })
            }
            "GET /api/feedback/meta" -> return json(s.data.getJSONObject("feedback"))
            "GET /api/feedback/unread" -> out.put("count", s.tickets.filter { it.uid == u.id }.sumOf { t -> t.replies.count { it.fromStaff } - t.staffSeen })
            "GET /api/feedback/mine" -> out.put("items", JSONArray(s.tickets.filter { it.uid == u.id }.sortedByDescending { it.id }.map { t ->
                t.staffSeen = t.replies.count { it.fromStaff }
                val answered = t.replies.lastOrNull()?.fromStaff == true
                JSONObject().put("id", t.id).put("no", "FB%05d".format(t.id)).put("category", t.category).put("content", t.content)
                    .put("contact", t.contact).put("created_at", s.ts(t.at)).put("status", if (answered) "replied" else "open")
                    .put("status_label", if (answered) "已回复" else "处理中")
                    .put("reply", t.replies.lastOrNull { it.fromStaff }?.content ?: JSONObject.NULL)
                    .put("replies", JSONArray(t.replies.map { r ->
                        JSONObject().put("from_staff", r.fromStaff).put("content", r.content).put("created_at", s.ts(r.at))
                    }))
            }))
            "POST /api/feedback" -> {
                val content = body.optString("content").trim()
                if (content.length < 5) fail(400, "问题描述至少 5 个字")
                val t = Ticket(s.nextId(), u.id, body.optString("category").ifBlank { "其他" }, content.take(500), body.optString("contact").trim().take(60), s.now())
                s.tickets += t
                out.put("id", t.id)
            }
            "POST /api/feedback/#/reply" -> {
                val t = s.tickets.firstOrNull { it.id == ids[0] && it.uid == u.id } ?: fail(404, "反馈不存在")
                if (body.optString("content").isBlank()) fail(400, "内容不能为空")
                t.replies += Reply(false, body.optString("content").trim().take(500), s.now())
                out.put("ok", true)
            }
            "POST /api/upload" -> {
                val boundary = req.getHeader("Content-Type")?.substringAfter("boundary=", "") ?: ""
                if (boundary.isBlank()) fail(400, "缺少文件")
                val reader = MultipartReader(req.body.clone(), boundary)
                var part = reader.nextPart()
                while (part != null && part.headers["Content-Disposition"]?.contains("name=\"file\"") != true) part = reader.nextPart()
                if (part == null) fail(400, "缺少文件")
                val ext = part.headers["Content-Disposition"]!!.substringAfter("filename=\"", "").substringBefore("\"").substringAfterLast(".", "bin")
                val name = "${s.nextId()}.$ext"
                s.uploads[name] = Upload(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
                out.put("url", "$host/media/u/$name")
            }
            "GET /api/users/#" -> {
                val o = s.user(ids[0]).takeIf { visible(u, it.id) } ?: fail(404, "用户不存在")
                out.put("user", profile(o, u)).put("posts", JSONArray(s.posts.filter { it.author == o.id }.sortedByDescending { it.id }.map {
                    JSONObject().put("id", it.id).put("text", it.text).put("media", it.media).put("created_at", s.ts(it.at))
                }))
            }
            "GET /api/users/#/compatibility" -> out.put("compat", s.compat(u, s.user(ids[0])))
            "GET /api/users/#/compat-report" -> return json(report(u, s.user(ids[0])))
            "POST /api/users/#/block" -> {
                val o = s.user(ids[0])
                if (s.blocks.none { it.by == u.id && it.target == o.id }) s.blocks += Block(s.nextId(), u.id, o.id, body.optString("reason"), s.now())
                out.put("ok", true)
            }
            "POST /api/users/#/report" -> {
                if (body.optString("reason").isBlank()) fail(400, "请选择举报原因")
                s.reports += Report(u.id, s.user(ids[0]).id, body.getString("reason"), s.now()); out.put("ok", true)
            }
            "GET /api/blocks" -> out.put("blocks", JSONArray(s.blocks.filter { it.by == u.id }.map {
                JSONObject().put("id", it.id).put("reason", it.reason).put("created_at", s.ts(it.at)).put("user", profile(s.users[it.target]!!, null))
            }))
            "DELETE /api/blocks/#" -> { if (!s.blocks.removeIf { it.id == ids[0] && it.by == u.id }) fail(404, "记录不存在"); out.put("ok", true) }
            "GET /api/membership/me" -> out.put("is_member", false).put("plan", "").put("expire_at", "").put("days_left", 0).put("status", "none")
            "GET /api/gifts/shop" -> out.put("points", u.points).put("gifts", JSONArray(s.giftCatalog()))
            "GET /api/gifts/cabinet" -> out.put("items", JSONArray(s.giftsSent.filter { it.to == u.id }.sortedByDescending { it.id }.map { g ->
                val options = if (g.redeemedSkin.isNotBlank()) emptyList() else s.skinCatalog().filter { it.getString("key") !in u.skins }
                JSONObject().put("id", g.id).put("item_id", g.id).put("name", g.name).put("from_name", s.users[g.from]?.nickname.orEmpty())
                    .put("when", s.ts(g.at).take(10)).put("redeemed_skin", g.redeemedSkin)
                    .put("redeem_options", JSONArray(options.map { k ->
                        JSONObject().put("key", k.getString("key")).put("skin_id", k.getString("key")).put("kind", "skin")
                            .put("title", k.getString("name")).put("subtitle", k.getString("desc"))
                    }))
            }))
            "POST /api/gifts/#/redeem" -> {
                val g = s.giftsSent.firstOrNull { it.id == ids[0] && it.to == u.id } ?: fail(404, "礼物不存在")
                val skin = s.skinCatalog().firstOrNull { it.getString("key") == body.optString("skin") } ?: fail(404, "装扮不存在")
                if (g.redeemedSkin.isNotBlank()) fail(400, "这件礼物已兑换过")
                if (skin.getString("key") in u.skins) fail(400, "已拥有该装扮")
                g.redeemedSkin = skin.getString("key"); u.skins += g.redeemedSkin
                out.put("skin", g.redeemedSkin)
            }
            "GET /api/skins" -> return json(skins(u))
            "POST /api/skins/apply" -> {
                for (slot in listOf("bubble", "font", "board")) if (body.has(slot)) {
                    val k = body.getString(slot)
                    if (s.skinCatalog().none { it.getString("key") == k && it.getString("slot") == slot }) fail(404, "装扮不存在")
                    if (k !in u.skins) fail(403, "该装扮未解锁")
                    u.applied[slot] = k
                }
                return json(skins(u))
            }
            "GET /api/lottery" -> {
                val cfg = s.data.getJSONObject("lottery")
                out.put("points", u.points).put("left", s.drawsLeft(u)).put("cap", cfg.getInt("cap")).put("pity", u.lotteryPity)
                    .put("pity_every", cfg.getInt("pity_every")).put("label", cfg.getString("label")).put("note", cfg.getString("note"))
                    .put("cost", cfg.getInt("cost")).put("prizes", cfg.getJSONArray("prizes"))
            }
            "POST /api/lottery/draw" -> {
                val d = s.draw(u)
                out.put("prize", JSONObject().put("name", d.name).put("points", d.points)).put("pity", d.pity).put("points", u.points).put("left", s.drawsLeft(u))
            }
            "GET /api/lottery/records" -> out.put("records", JSONArray(s.draws.filter { it.uid == u.id }.asReversed().take(20).map {
                JSONObject().put("name", it.name).put("pity", it.pity).put("when", s.ts(it.at).replace("T", " ").take(16))
                    .put("prize_name", it.name).put("coin_amount", it.points).put("created_at", s.ts(it.at))
            }))
            "GET /api/birthdays" -> out.put("friends", JSONArray(s.users.values.filter { o ->
                s.mutual(u.id, o.id) && visible(u, o.id) && o.birth?.let { it.monthValue == s.today().monthValue && it.dayOfMonth == s.today().dayOfMonth } == true
            }.map { profile(it, null) }))
            "GET /api/invite/mine" -> {
                val invited = s.users.values.filter { it.invitedBy == u.id }
                out.put("code", u.inviteCode).put("invited", invited.size).put("rewarded", invited.count { it.inviteRewarded })
                    .put("points_earned", invited.count { it.inviteRewarded } * s.rules.optInt("invite_points"))
                    .put("items", JSONArray(invited.map {
                        JSONObject().put("nickname", it.nickname.ifBlank { "新用户" }).put("city", it.city).put("when", s.ts(it.createdAt).take(10))
                            .put("status", if (it.inviteRewarded) "rewarded" else "pending").put("points", if (it.inviteRewarded) s.rules.optInt("invite_points") else 0)
                    }))
            }
            "GET /api/avatar/meta" -> out.put("current_url", u.avatarPhoto.ifBlank { avatarLink(u, host) }).put("status", u.avatarStatus)
                .put("verified", u.verified).put("has_photo", u.avatarPhoto.isNotBlank()).put("reject_note", u.avatarNote)
                .put("rules", s.data.getJSONArray("avatar_rules")).put("max_per_day", s.rules.optInt("avatar_max_per_day"))
            "POST /api/avatar/apply" -> {
                if (!body.optBoolean("agree")) fail(400, "请先同意认证说明")
                if (body.optString("image_url").isBlank()) fail(400, "请先上传照片")
                if (u.avatarStatus == "pending") fail(400, "已在审核中")
                if (u.avatarApplies.count { it == s.today() } >= s.rules.optInt("avatar_max_per_day")) fail(429, "今天的提交次数已用完")
                u.avatarApplies += s.today(); u.avatarPhoto = body.getString("image_url"); u.avatarStatus = "pending"; u.avatarNote = ""
                out.put("status", u.avatarStatus)
            }
            "POST /api/avatar/reset" -> { u.avatarStatus = "none"; u.avatarPhoto = ""; u.avatarNote = ""; u.verified = false; out.put("status", "none") }
            "GET /api/realname/meta" -> out.put("real_name", u.realName).put("status", u.realStatus)
                .put("status_text", mapOf("none" to "未认证", "pending" to "审核中", "approved" to "已认证", "rejected" to "未通过")[u.realStatus])
                .put("enabled", true).put("id_no_mask", if (u.realIdNo.isBlank()) "" else u.realIdNo.take(3) + "*".repeat(11) + u.realIdNo.takeLast(4))
                .put("reject_note", "").put("rules", s.data.getJSONArray("realname_rules"))
            "POST /api/realname/apply" -> {
                if (!body.optBoolean("agree")) fail(400, "请先同意认证说明")
                val name = body.optString("real_name").trim(); val idNo = body.optString("id_no").trim().uppercase()
                if (name.isBlank()) fail(400, "请填写真实姓名")
                if (!Regex("\\d{17}[\\dX]").matches(idNo)) fail(400, "身份证号格式不正确")
                if (u.realStatus == "pending" || u.realStatus == "approved") fail(400, "已提交过认证")
                u.realName = name; u.realIdNo = idNo; u.realStatus = "pending"
                out.put("status", u.realStatus)
            }
            "GET /api/profile/score" -> {
                val items = s.scoreItems(u)
                val score = items.sumOf { it.getInt("got") }
                out.put("score", score).put("level_text", when { score >= 90 -> "资料很完整"; score >= 60 -> "资料较完整"; else -> "资料待完善" })
                    .put("items", JSONArray(items)).put("tips", JSONArray(items.filter { !it.getBoolean("done") }.map { it.getString("tip") }))
            }
            else -> fail(404, "not found")
        }
        return json(out)
    }

    // ---------- views ----------
    private fun visible(me: User, other: Int) = !state.blocked(me.id, other) && state.users[other]?.deactivated == false
    private fun visibleThreads(u: User) = state.threads.values.filter { (it.a == u.id || it.b == u.id) && u.id !in it.hiddenFor && visible(u, it.peer(u.id)) }
    private fun canComment(p: Post, u: User) = p.author == u.id || when (p.scope) {
        "all", "public", "everyone" -> true
        "mutual" -> state.mutual(u.id, p.author)
        else -> false
    }
    private fun avatarLink(u: User, host: String) = if (u.avatar.isBlank() || u.avatar.startsWith("http")) u.avatar else "$host/static/v3/avatars/${u.avatar}.png"

    /** The public profile; with a viewer, also the like flags and the compatibility between the two. */
    fun profile(u: User, viewer: User?): JSONObject {
        val seen = u.lastSeen
        val active = when {
            u.privacy.optBoolean("hide_active") || seen == null -> ""
            seen.isAfter(state.now().minusMinutes(5)) -> "在线"
            seen.toLocalDate() == state.today() -> "今天活跃"
            else -> ""
        }
        val o = JSONObject().put("id", u.id).put("nickname", u.nickname).put("gender", u.gender).put("city", u.city).put("bio", u.bio)
            .put("avatar", u.avatar).put("age", state.age(u)).put("active", active).put("verified", u.verified)
        if (viewer != null && viewer.id != u.id) o.put("liked", (viewer.id to u.id) in state.likes).put("liked_me", (u.id to viewer.id) in state.likes)
            .put("mutual", state.mutual(viewer.id, u.id)).put("compat", state.compat(viewer, u))
        return o
    }

    /** The signed-in user's own record: profile, points, check-in, onboarding, preferences, birth data and privacy flags. */
    fun me(u: User): JSONObject = profile(u, null).put("phone", u.phone).put("points", u.points)
        .put("checked_in_today", state.today() in u.checkins).put("checkin_streak", state.streak(u)).put("onboarding", u.onboarding)
        .put("seek_gender", u.seekGender).put("age_min", u.ageMin).put("age_max", u.ageMax).put("city_priority", u.cityPriority)
        .put("use_bazi", u.useBazi).put("use_astro", u.useAstro).put("weight_bazi", u.weightBazi)
        .put("birth_date", u.birthDate).put("birth_time", u.birthTime).put("birth_city", u.birthCity)
        .also { o -> privacy(u).let { p -> p.keys().forEach { o.put(it, p.get(it)) } } }

    private fun privacy(u: User) = JSONObject().put("hide_active", false).put("match_notify", true).put("msg_notify", true).put("hide_hour", false)
        .also { p -> u.privacy.keys().forEach { p.put(it, u.privacy.get(it)) } }

    private fun post(p: Post, viewer: User) = JSONObject().put("id", p.id).put("text", p.text).put("scene", p.scene).put("media", p.media)
        .put("created_at", state.ts(p.at)).put("likes", p.likes.size).put("liked", viewer.id in p.likes)
        .put("can_comment", canComment(p, viewer)).put("comment_scope", p.scope).put("comment_count", p.comments.size)
        .put("gifts", JSONObject().put("count", state.giftsSent.count { it.postId == p.id })).put("author", profile(state.users[p.author]!!, viewer))
        .put("comments", JSONArray(p.comments.map { c ->
            val a = state.users[c.author]!!
            JSONObject().put("id", c.id).put("text", c.text).put("created_at", state.ts(c.at))
                .put("author", JSONObject().put("nickname", a.nickname).put("avatar", a.avatar))
        }))

    private fun skins(u: User) = JSONObject().put("applied", JSONObject(u.applied as Map<*, *>))
        .put("skins", JSONArray(state.skinCatalog().map { k ->
            JSONObject().put("key", k.getString("key")).put("slot", k.getString("slot")).put("name", k.getString("name")).put("desc", k.getString("desc"))
                .put("unlocked", k.getString("key") in u.skins).put("active", u.applied[k.getString("slot")] == k.getString("key"))
        }))

    /** Membership stand-in: nobody is a member, so the report shows the overall score and locks the other dimensions. */
    private fun report(u: User, o: User): JSONObject {
        val c = state.compat(u, o)
        val dims = listOf("性格" to "personality", "沟通" to "communication", "生活节奏" to "rhythm", "价值观" to "values", "亲密关系" to "intimacy")
        return JSONObject().put("is_member", false).put("locked", true).put("cached", false).put("dimension_count", dims.size + 1)
            .put("target", JSONObject().put("nickname", o.nickname).put("age", state.age(o)).put("city", o.city))
            .put("generated_at", state.ts(state.now())).put("expire_at", state.ts(state.now().plusDays(7)))
            .put("preview", JSONObject().put("total_count", dims.size + 1).put("unlocked_count", 1).put("dimensions", JSONArray(
                listOf(JSONObject().put("key", "overall").put("name", "综合契合").put("locked", false).put("score", c.getInt("score"))
                    .put("level", c.getString("label")).put("text", c.getString("summary"))) +
                    dims.map { (n, k) -> JSONObject().put("key", k).put("name", n).put("locked", true) })))
            .put("paywall", JSONObject().put("title", "开通会员解锁完整契合度报告").put("desc", "会员可查看全部 6 维契合度分析与相处建议"))
    }

    private fun version(host: String): JSONObject {
        val v = state.data.getJSONObject("app_version")
        return JSONObject().put("version_code", state.versionCode).put("version_name", state.versionName)
            .put("url", "$host/download/qiyu-${state.versionName}.apk")
            .put("force", v.optBoolean("force")).put("size_mb", v.getDouble("size_mb")).put("notes", v.getJSONArray("notes"))
    }

    /** Upgrades to a WebSocket that receives every new message of the thread; 4401 without a session, 4403 outside the thread. */
    private fun socket(req: RecordedRequest, tid: Int): MockResponse {
        val u = sessionUser(req)
        val t = state.threads[tid]
        val refuse = when { u == null -> 4401; t == null || (u.id != t.a && u.id != t.b) -> 4403; else -> 0 }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (refuse != 0) webSocket.close(refuse, if (refuse == 4401) "unauthorized" else "forbidden")
                else synchronized(state) { state.sockets.getOrPut(tid) { mutableListOf() } += webSocket }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket); webSocket.close(1000, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
            private fun gone(ws: WebSocket) = synchronized(state) { state.sockets[tid]?.remove(ws); Unit }
        })
    }
}

/** A 64×64 PNG in one colour derived from the key, standing in for an avatar picture. */
fun png(key: String): ByteArray {
    val rgb = key.hashCode().let { intArrayOf(96 + (it and 0x7F), 96 + (it shr 8 and 0x7F), 96 + (it shr 16 and 0x7F)) }
    val raw = java.io.ByteArrayOutputStream().apply { repeat(64) { write(0); repeat(64) { rgb.forEach { c -> write(c) } } } }.toByteArray()
    val out = java.io.ByteArrayOutputStream()
    fun chunk(type: String, d: ByteArray) {
        val td = type.toByteArray() + d
        out.write(java.nio.ByteBuffer.allocate(4).putInt(d.size).array()); out.write(td)
        out.write(java.nio.ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
    }
    out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(64).putInt(64).put(8).put(2).put(0).put(0).put(0).array())
    val def = Deflater().apply { setInput(raw); finish() }
    val buf = ByteArray(raw.size + 64); val n = def.deflate(buf)
    chunk("IDAT", buf.copyOf(n))
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("qiyu.port")?.toIntOrNull() ?: 0
    println(StubServer().start(port))
    Thread.currentThread().join()
}
