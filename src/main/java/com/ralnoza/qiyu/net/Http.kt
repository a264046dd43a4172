/*
 * Wraps one shared OkHttp client whose cookie jar keeps session cookies in a private
 * SharedPreferences file, so the login survives restarts. init must run before any request or
 * clearSession, because the cookie jar reads prefs directly; only getFlag and setFlag check
 * whether it is set. JSON helpers go through exec on the IO dispatcher. exec turns transport
 * failures into ApiError code -1 and non-2xx replies into ApiError carrying the server's detail
 * text. Uploads and WebSockets send the same cookies, the latter through a derived client with no
 * read timeout.
 */
package com.ralnoza.qiyu.net

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 最小 HTTP 客户端。
 * session cookie 持久化在 SharedPreferences 中，
 * 这样下次启动时还是已登录状态。
 */
object Http {
    /** System property qiyu.base overrides the server host; read on each use. */
    val BASE: String get() = System.getProperty("qiyu.base", "https://www.app.example")
    const val FLAG_SHOW_MATCH_REF = "show_match_ref"
    private const val PREFS = "qiyu_session"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    // 简易持久化 CookieJar：cookie 以 name=value 存进 SharedPreferences
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Flags share this file with cookies, so clearing the session also resets every flag to its
     * default.
     */
    fun clearSession() { prefs.edit().clear().apply() }

    // === 布尔标志：未初始化时返回默认值 / 不写入 ===
    fun getFlag(key: String, def: Boolean): Boolean =
        if (::prefs.isInitialized) prefs.getBoolean(key, def) else def
    fun setFlag(key: String, value: Boolean) {
        if (::prefs.isInitialized) prefs.edit().putBoolean(key, value).apply()
    }

    private val cookieJar = object : CookieJar {
        // Each cookie is stored by name alone, so a later cookie with the same name overwrites the
        // earlier one whatever its domain or path.
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val e = prefs.edit()
            cookies.forEach { e.putString(it.name, it.value) }
            e.apply()
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // Every String entry in prefs becomes a cookie; Boolean flags are skipped by the as?
            // String cast.
            return prefs.all.mapNotNull { (k, v) ->
                (v as? String)?.let {
                    // Cookies are rebuilt for whichever host is being requested, with path "/", so
                    // every stored value is sent to every host this client calls.
                    Cookie.Builder().name(k).value(it).domain(url.host).path("/").build()
                }
            }
        }
    }

    internal val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // WebSocket 专用客户端：无读超时（连接长期保持）+ ping 保活
    private val wsClient: OkHttpClient by lazy {
        // newBuilder keeps the cookie jar and connection pool of client. A read timeout of 0 means
        // no timeout, and pings every 25 seconds keep idle sockets alive.
        client.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
    }

    /**
     * code is the HTTP status, or -1 when no response was received.
     */
    class ApiError(val code: Int, message: String) : Exception(message)

    /**
     * Absolute URLs pass through untouched, while "/a" becomes BASE + "/a". Any path starting with
     * "http", including "https", counts as absolute.
     */
    internal fun url(path: String): String =
        if (path.startsWith("http")) path else "$BASE$path"

    suspend fun getJson(path: String): JSONObject {
        val req = Request.Builder().url(url(path)).get().build()
        return JSONObject(exec(req))
    }

    suspend fun getArray(path: String): JSONArray {
        val req = Request.Builder().url(url(path)).get().build()
        return JSONArray(exec(req))
    }

    /**
     * An omitted body is sent as "{}" with the JSON content type.
     */
    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        JSONObject(exec(postReq(path, body)))
    suspend fun put(path: String, body: JSONObject = JSONObject()): JSONObject =
        JSONObject(exec(reqBuild("PUT", path, body)))
    /** PATCH with the map as a JSON body; null values are sent as JSON null. */
    suspend fun patchJson(path: String, body: Map<String, Any?>): JSONObject =
        JSONObject(exec(reqBuild("PATCH", path, JSONObject().apply { body.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } })))
    suspend fun delete(path: String): JSONObject {
        val req = Request.Builder().url(url(path)).delete().build()
        return JSONObject(exec(req))
    }

    /** multipart 文件上传，返回响应中的 url（为空时取 path） */
    suspend fun upload(path: String, bytes: ByteArray, fileName: String, mime: String): String =
        withContext(Dispatchers.IO) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
                .build()
            val resp = client.newCall(Request.Builder().url(url(path)).post(body).build()).execute()
            resp.use {
                val text = it.body?.string().orEmpty()
                // The error text comes from the JSON "detail" field; a non-JSON body or a blank
                // detail falls back to a fixed message.
                if (!it.isSuccessful) throw ApiError(it.code, runCatching { JSONObject(text).optString("detail") }.getOrDefault("").ifBlank { "上传失败" })
                // A success body that is not JSON throws JSONException, not ApiError.
                JSONObject(text).let { json -> json.optString("url").ifBlank { json.optString("path") } }
            }
        }

    /** WebSocket 地址：https→wss、http→ws，其余路径拼在 BASE 之后 */
    fun wsUrl(path: String): String {
        val base = when {
            BASE.startsWith("https://") -> "wss://" + BASE.removePrefix("https://")
            BASE.startsWith("http://") -> "ws://" + BASE.removePrefix("http://")
            else -> BASE
        }.trimEnd('/')
        return "$base$path"
    }

    /** 建立 WebSocket（复用会话 cookie 完成鉴权），由调用方管理生命周期与回调 */
    fun openWebSocket(path: String, listener: WebSocketListener): WebSocket =
        wsClient.newWebSocket(
            Request.Builder().url(wsUrl(path))
                .header("User-Agent", "QiyuAndroid/1.0")
                .build(),
            listener,
        )

    private fun postReq(path: String, body: JSONObject): Request =
        reqBuild("POST", path, body)
    /**
     * The body is the JSONObject's string form, sent with a UTF-8 JSON media type.
     */
    private fun reqBuild(method: String, path: String, body: JSONObject): Request =
        Request.Builder().url(url(path))
            .method(method, body.toString().toRequestBody(JSON)).build()

    private suspend fun exec(req: Request): String = withContext(Dispatchers.IO) {
        // 网络层失败（断网/超时/DNS/连接拒绝）归一为 -1，
        // 调用方可通过 code == -1 显示“网络连接失败，请检查网络”，
        // 而不是出现原始的 SocketTimeoutException / UnknownHostException 文案。
        val resp = try {
            client.newCall(req).execute()
        } catch (e: Exception) {
            throw ApiError(-1, "网络连接失败，请检查网络")
        }
        // use closes the response even when an ApiError is thrown inside.
        resp.use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // A 404 with body {"detail":"not found"} gives the message "not found"; with an
                // empty body the message becomes "请求失败(404)".
                val msg = runCatching { JSONObject(text).optString("detail") }.getOrDefault("")
                throw ApiError(it.code, msg.ifBlank { "请求失败(${it.code})" })
            }
            // The raw body is returned, and the callers parse it as an object or an array.
            text
        }
    }
}
