/*
 * Holds the app's screen state in one StateFlow of UiState and drives it from the server API
 * through Http. Each public action launches a coroutine in viewModelScope, calls one or more
 * endpoints, maps the JSON with the model converters and publishes a new state through update.
 * Startup goes through bootstrap or login, which set the boot phase and then start the today, feed
 * and threads loads as independent coroutines. Background refreshes swallow errors and keep the
 * old state, while user-triggered actions report failures through the toast field. Privacy
 * settings live in a separate flow beside UiState.
 */
package com.ralnoza.qiyu.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnoza.qiyu.model.DiscoverCard
import com.ralnoza.qiyu.model.Msg
import com.ralnoza.qiyu.model.Post
import com.ralnoza.qiyu.model.toDiscover
import com.ralnoza.qiyu.model.toLiker
import com.ralnoza.qiyu.model.toMsg
import com.ralnoza.qiyu.model.toNotice
import com.ralnoza.qiyu.model.toPost
import com.ralnoza.qiyu.model.toPrefs
import com.ralnoza.qiyu.model.toProfile
import com.ralnoza.qiyu.model.toThread
import com.ralnoza.qiyu.model.toToday
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.net.ImageLoader
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class AppViewModel : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Applies the block to the snapshot read at call time and publishes the returned copy. Every
     * state change here goes through this method except privacy and the two full resets.
     */
    internal fun update(block: UiState.(UiState) -> UiState) { val s = _state.value; _state.value = s.block(s) }
    fun toast(msg: String) = update { copy(toast = msg) }
    fun clearToast() = update { copy(toast = null) }

    fun bootstrap() {
        viewModelScope.launch {
            try {
                // 拉取当前用户；失败（如未登录）直接落 LOGGED_OUT
                val me = Http.getJson("/api/me")
                val user = me.optJSONObject("user")?.toProfile()
                // A missing user and a blank onboarding value both count as "done", so match
                // references load unless the server reports another onboarding step.
                val onboarding = me.optJSONObject("user")?.optString("onboarding").orEmpty().ifBlank { "done" }
                // show_match_ref is read from the local flag store and defaults to true when it
                // was never set.
                update { copy(boot = Boot.READY, me = user, onboarding = onboarding, showMatchRef = Http.getFlag(Http.FLAG_SHOW_MATCH_REF, true)) }
                if (onboarding == "done") loadMatchRefs()
                // Each loader starts its own coroutine, so these three run concurrently, and a
                // failure in one leaves the others and the READY state untouched.
                loadToday(); loadFeed(); loadThreads()
            } catch (_: Exception) {
                // Any failure from the /api/me request or its parsing lands here, including an
                // unauthenticated response.
                update { copy(boot = Boot.LOGGED_OUT) }
            }
        }
    }

    fun sendCode(phone: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            sendCodeTask(phone, onDone)
        }
    }

    fun login(phone: String, code: String, invite: String = "") {
        viewModelScope.launch {
            update { copy(busy = true) }
            try {
                // The invite code is sent trimmed and only when it is non-blank. A login error
                // skips the profile fetch and goes straight to the catch.
                Http.post("/api/auth/login", JSONObject().put("phone", phone).put("code", code).also { if (invite.isNotBlank()) it.put("invite_code", invite.trim()) })
                val me = Http.getJson("/api/me").optJSONObject("user")?.toProfile()
                // busy is cleared on both the success path and the catch below, so the form never
                // stays locked.
                update { copy(boot = Boot.READY, me = me, busy = false) }
                loadToday(); loadFeed(); loadThreads()
            } catch (e: Exception) {
                update { copy(busy = false) }
                toast(e.message ?: "登录失败")
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // 尝试撤销服务器端会话（失败也无妨，下面会清本地）
            try { Http.post("/api/auth/logout") } catch (_: Throwable) {}
            // This line is reached even when the logout request fails, so the local session is
            // always cleared.
            Http.clearSession()
            // Replaces the whole state with a fresh UiState rather than copying it, which drops
            // the profile, feed, threads and counters.
            update { UiState(boot = Boot.LOGGED_OUT) }
        }
    }

    fun loadMe() {
        // The profile is published before the unread request, so if /api/unread fails the new
        // profile still stands and only the counters keep their old values.
        viewModelScope.launch { try { val me = Http.getJson("/api/me").optJSONObject("user")?.toProfile(); update { copy(me = me) }
            val u = Http.getJson("/api/unread"); update { copy(unread = u.optInt("total"), noticeUnread = u.optInt("notices")) } } catch (_: Throwable) {} }
    }

    fun loadToday() {
        viewModelScope.launch { try { val today = Http.getJson("/api/daily/today").toToday(); update { copy(today = today) } } catch (_: Throwable) {} }
    }

    fun loadFeed() {
        viewModelScope.launch { try { val arr = Http.getJson("/api/daily?limit=30").optJSONArray("posts")
            // A missing posts array yields an empty feed. Entries that are not objects are skipped.
            val posts = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.toPost() }
            update { copy(posts = posts) } } catch (_: Throwable) {} }
    }

    fun toggleLike(post: Post) {
        viewModelScope.launch { toggleLikeTask(post) }
    }

    fun comment(post: Post, text: String, onDone: () -> Unit) {
        viewModelScope.launch { commentTask(post, text, onDone) }
    }

    fun publish(text: String, scene: String, scope: String, media: List<String> = emptyList(), onDone: () -> Unit) {
        viewModelScope.launch { publishTask(media, text, scene, scope, onDone) }
    }

    fun loadDiscover() {
        viewModelScope.launch {
            try {
                val r = Http.getJson("/api/discover?limit=20")
                val arr = r.optJSONArray("cards")
                val cards = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.toDiscover() }
                // likes_left defaults to 0 when the key is absent.
                update { copy(discover = cards, likesLeft = r.optInt("likes_left")) }
            } catch (e: Throwable) { toast(e.message ?: "加载失败") }
        }
    }

    fun likeUser(uid: Int, onDone: () -> Unit, onMutual: () -> Unit = {}) {
        viewModelScope.launch { likeUserTask(uid, onDone, onMutual) }
    }

    fun passUser(uid: Int, onDone: () -> Unit) {
        viewModelScope.launch { passUserTask(uid, onDone) }
    }

    fun loadMatchRefs() {
        viewModelScope.launch {
            try {
                val r = Http.getJson("/api/me/bazi/matches")
                // Accepts the list under either "items" or "match". The limit is applied after
                // mapping, so a response with 20 items yields the first 12 cards.
                val arr = r.optJSONArray("items") ?: r.optJSONArray("match")
                val refs = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.mapNotNull { item ->
                    val compat = item.optJSONObject("compat")
                    // Each item may nest the profile under "user" or be the profile itself.
                    val user = item.optJSONObject("user") ?: item
                    val profile = user.toProfile()
                    // The score comes from the compat object when present, otherwise from the
                    // item, otherwise 0. The label falls back the same way when compat's label is
                    // blank.
                    DiscoverCard(
                        user = profile,
                        score = compat?.optInt("score", 0) ?: item.optInt("score", 0),
                        label = compat?.optString("label").orEmpty().ifBlank { item.optString("label") },
                        summary = compat?.optString("summary").orEmpty(),
                    )
                }.take(12)
                update { copy(matchRefs = refs) }
            } catch (_: Throwable) {}
        }
    }

    /** 属性形式的同一开关，写入走 setShowMatchRef */
    var showMatchRef: Boolean
        get() = _state.value.showMatchRef
        @JvmName("assignShowMatchRef") set(v) = setShowMatchRef(v)

    fun setShowMatchRef(on: Boolean) {
        // The flag is persisted before the state update, so the next bootstrap reads the same
        // value.
        Http.setFlag(Http.FLAG_SHOW_MATCH_REF, on)
        update { copy(showMatchRef = on) }
    }

    fun sendGift(tid: Int, giftKey: String, onDone: () -> Unit = {}) {
        viewModelScope.launch { sendGiftTask(tid, giftKey, onDone) }
    }

    fun deleteThread(tid: Int, onDone: () -> Unit = {}) {
        viewModelScope.launch { deleteThreadTask(tid, onDone) }
    }

    fun deleteThreads(tids: List<Int>, onDone: (Int) -> Unit = {}) {
        // An empty list returns without launching anything, so onDone is never called in that
        // case.
        if (tids.isEmpty()) return
        viewModelScope.launch { deleteThreadsTask(tids, onDone) }
    }

    fun loadThreads() {
        viewModelScope.launch { refreshThreads() }
    }

    /**
     * Suspending so that callers can await the refresh. An error from either request leaves all
     * thread fields unchanged.
     */
    suspend fun refreshThreads() {
        try {
            val r = Http.getJson("/api/chats")
            val arr = r.optJSONArray("threads")
            val threads = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.toThread() }
            val u = Http.getJson("/api/unread")
            // remaining_new wins whenever the key exists, otherwise chats_left is used, and -1
            // means neither gave a number. For example, {"chats_left":5} gives 5 and {} gives -1.
            update { copy(
                threads = threads,
                unread = u.optInt("total"),
                noticeUnread = u.optInt("notices"),
                chatsLeft = if (r.has("remaining_new")) r.optInt("remaining_new", -1) else r.optInt("chats_left", -1),
            ) }
        } catch (_: Throwable) {}
    }

    /**
     * Unlike the loaders, fetch and parse errors propagate to the caller; only the read-mark call
     * is best-effort.
     */
    @Throws(JSONException::class)
    suspend fun threadMessages(tid: Int, myUid: Int): Pair<ThreadInfo, List<Msg>> {
        val r = Http.getJson("/api/chats/$tid")
        val user = r.optJSONObject("user")?.toProfile()
        val compat = r.optJSONObject("user")?.optJSONObject("compat")
        // The compat data sits under the user object. Without a user, the score is 0, the label is
        // empty and mutual is false.
        val info = ThreadInfo(user, compat?.optInt("score", 0) ?: 0, compat?.optString("label").orEmpty(), user?.mutual ?: false, r.optJSONArray("gifts"))
        val arr = r.optJSONArray("messages")
        val msgs = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.toMsg(myUid) }
        // The thread is marked read only after the messages are parsed, so a parse failure leaves
        // it unread.
        try { Http.post("/api/chats/$tid/read") } catch (_: Throwable) {}
        return info to msgs
    }

    fun sendMessage(tid: Int, text: String) {
        viewModelScope.launch { sendMessageTask(tid, text) }
    }

    fun checkin() {
        viewModelScope.launch {
            try {
                val r = Http.post("/api/checkin")
                val gained = r.optInt("gained")
                val bonus = r.optInt("bonus")
                // The profile is refetched so that the points balance reflects the check-in.
                val me = Http.getJson("/api/me").optJSONObject("user")?.toProfile()
                update { copy(me = me) }
                // The message depends on the returned numbers. Gained 5 with bonus 2 shows both
                // numbers, gained 5 with bonus 0 shows only +5, and gained 0 or missing shows the
                // plain success text.
                toast(
                    when {
                        gained <= 0 -> "签到成功"
                        bonus > 0 -> "签到成功，积分 +$gained（连续签到奖励 +$bonus）"
                        else -> "签到成功，积分 +$gained"
                    }
                )
            } catch (e: Throwable) { toast(e.message ?: "签到失败") }
        }
    }

    fun loadNotices() {
        viewModelScope.launch {
            try {
                val r = Http.getJson("/api/notices")
                val arr = r.optJSONArray("notices")
                val list = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.toNotice() }
                // The server's count wins. When "unread" is absent, it falls back to counting the
                // unread notices in the parsed list.
                val unread = r.optInt("unread", list.count { !it.read })
                update { copy(notices = list, noticeUnread = unread) }
            } catch (e: Throwable) { toast(e.message ?: "加载通知失败") }
        }
    }

    fun markNoticeRead(id: Int) {
        viewModelScope.launch { markNoticeReadTask(id) }
    }

    fun markAllNoticesRead() {
        viewModelScope.launch {
            try {
                Http.post("/api/notices/read", JSONObject())
                // Local notices are marked read only after the server call succeeds.
                update { copy(notices = notices.map { it.copy(read = true) }, noticeUnread = 0) }
                toast("已全部标为已读")
            } catch (e: Throwable) { toast(e.message ?: "操作失败") }
        }
    }

    fun loadLikes() {
        viewModelScope.launch {
            try {
                val r = Http.getJson("/api/likes")
                // This local helper reuses the same response, and a missing key yields an empty
                // list.
                fun list(key: String) = r.optJSONArray(key).let { arr -> (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.toLiker() } }
                update { copy(likes = list("incoming"), likesOut = list("outgoing"), likesMutual = list("mutual")) }
            } catch (e: Throwable) { toast(e.message ?: "加载失败") }
        }
    }

    fun loadCsUnread() {
        viewModelScope.launch {
            try {
                val r = Http.getJson("/api/feedback/unread")
                update { copy(csUnread = r.optInt("count", 0)) }
            } catch (_: Throwable) {}
        }
    }

    fun likeBack(uid: Int) {
        viewModelScope.launch { likeBackTask(uid) }
    }

    fun passLiker(uid: Int) {
        viewModelScope.launch { passLikerTask(uid) }
    }

    fun loadPrefs() {
        // Prefs are parsed from the whole /api/me response, not from its "user" object.
        viewModelScope.launch {
            try { val r = Http.getJson("/api/me"); update { copy(prefs = r.toPrefs()) } }
            catch (e: Throwable) { toast(e.message ?: "加载失败") }
        }
    }

    fun savePrefs(
        ageMin: Int,
        ageMax: Int,
        cityPriority: Boolean,
        useLunar: Boolean = _state.value.prefs?.useLunar ?: true,
        useSolar: Boolean = _state.value.prefs?.useSolar ?: true,
        lunarWeight: Int = _state.value.prefs?.lunarWeight ?: 58,
        onDone: () -> Unit,
    ) {
        // Omitted method settings keep the stored prefs (defaults only when none are loaded).
        viewModelScope.launch {
            savePrefsTask(ageMin, ageMax, cityPriority, useLunar, useSolar, lunarWeight, onDone)
        }
    }

    /** 上传图片： 压缩后上传，返回 url 或 null */
    suspend fun uploadImage(bytes: ByteArray, mime: String = "image/jpeg"): String? = try {
        // Only image types are recompressed and sent as jpeg; other bytes keep their own type.
        val image = mime.startsWith("image/")
        val jpeg = if (image) ImageLoader.compress(bytes) else bytes
        // The file name carries the current time in milliseconds.
        Http.upload("/api/upload", jpeg, "qiyu_${System.currentTimeMillis()}.${if (image) "jpg" else mime.substringAfter('/')}", if (image) "image/jpeg" else mime)
    } catch (_: Throwable) { null }

    fun sendImage(tid: Int, url: String) {
        viewModelScope.launch { sendImageTask(tid, url) }
    }

    /** 聊天发图：上传后以图片消息发送；失败时抛出，由调用方处理 */
    suspend fun sendImage(tid: Int, bytes: ByteArray, mime: String, name: String) {
        val url = Http.upload("/api/upload", bytes, name, mime)
        Http.post("/api/chats/$tid/messages", JSONObject().put("kind", "image").put("text", url))
    }

    // ===== 隐私偏好 =====
    internal val _privacy = MutableStateFlow<JSONObject?>(null)
    /**
     * Null until the first successful loadPrivacy. It is kept outside UiState, so the full state
     * resets in logout and deactivate leave it as it is.
     */
    val privacy: StateFlow<JSONObject?> = _privacy.asStateFlow()

    /**
     * A load error leaves the previous value in place.
     */
    fun loadPrivacy() { viewModelScope.launch { try { _privacy.value = Http.getJson("/api/me/privacy") } catch (_: Throwable) {} } }

    fun savePrivacy(patch: JSONObject, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            savePrivacyTask(patch, onDone)
        }
    }

    fun loadRuntime(onDone: (JSONObject) -> Unit = {}) {
        viewModelScope.launch {
            loadRuntimeTask(onDone)
        }
    }

    fun deactivate() {
        viewModelScope.launch {
            try {
                Http.post("/api/me/deactivate")
                toast("账号已注销")
                Http.clearSession()
                // The session is cleared and the state replaced only after the server accepts the
                // request. A failure shows a fixed message and keeps the user signed in.
                _state.value = UiState(boot = Boot.LOGGED_OUT, toast = _state.value.toast)
            } catch (e: Throwable) { toast("操作失败") }
        }
    }

    /** 带原因注销：返回服务器应答；success 为 true 时清会话并回到登录 */
    suspend fun deactivate(reason: String): JSONObject? {
        val r = Http.post("/api/me/deactivate", JSONObject().put("confirm", "注销账号").put("reason", reason.trim()))
        if (r.optBoolean("success")) { Http.clearSession(); _state.value = UiState(boot = Boot.LOGGED_OUT) }
        return r
    }

    /** 提交反馈工单（category、content、contact） */
    suspend fun submitFeedback(body: JSONObject): ApiResult =
        try { ApiResult(true, json = Http.post("/api/feedback", body)) } catch (e: Throwable) { ApiResult(false, e.message ?: "提交失败") }
}
