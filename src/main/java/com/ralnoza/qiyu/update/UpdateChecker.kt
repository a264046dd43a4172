/*
 * Checks once for an app update off the main thread, then shows a dialog offering it; while no
 * update is known nothing is drawn. The `info` state drives visibility, and setting it to null
 * hides the dialog. The update button starts a coroutine that downloads the package, feeding
 * percentages into `progress`, then hands the file to `install`. `downloading` locks both buttons
 * and dismissal until the download ends, and `error` shows the last failure.
 */
package com.ralnoza.qiyu.update

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.ralnoza.qiyu.ui.theme.C
import java.io.File
import java.io.IOException
import com.ralnoza.qiyu.net.Http
import okhttp3.CookieJar
import okhttp3.Request
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** System property qiyu.update overrides the version file's address. */
private val VERSION_URL: String get() = System.getProperty("qiyu.update", "https://updates.example/app-version.json")
private const val PREF = "qiyu_update"
private const val KEY_SKIP_CODE = "skip_version_code"
private const val KEY_LAST_CHECK = "last_check_ms"
/**
 * 3 * 3,600,000 = 10,800,000 ms, i.e. three hours; the L suffix keeps the product in Long.
 */
private const val CHECK_INTERVAL_MS = 3 * 3600_000L

/** 一个可用的新版本，取自版本文件（version_code, version_name, url, force, size_mb, notes）。 */
data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val force: Boolean,
    val sizeMb: String,
    val notes: List<String>,
)

object UpdateChecker {
    // The app's client without its cookie jar: the session is not sent to the update host.
    private val client by lazy { Http.client.newBuilder().cookieJar(CookieJar.NO_COOKIES).build() }

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Blocking. Reads the version file at most once per CHECK_INTERVAL_MS. Returns the update when
     * its code is above the app's own and it was not skipped (a forced one cannot be); else null,
     * also on any failure.
     */
    fun check(context: Context): AppUpdate? = try {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        if (now - p.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) null else {
            val text = client.newCall(Request.Builder().url(VERSION_URL).build()).execute().use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                it.body?.string().orEmpty()
            }
            p.edit().putLong(KEY_LAST_CHECK, now).apply()
            val o = JSONObject(text)
            val notes = o.optJSONArray("notes")
            val u = AppUpdate(
                versionCode = o.optLong("version_code"),
                versionName = o.optString("version_name"),
                url = o.optString("url"),
                force = o.optBoolean("force"),
                sizeMb = o.optString("size_mb").let { if (it.isBlank()) "" else "$it MB" },
                notes = (0 until (notes?.length() ?: 0)).map { notes!!.optString(it) }.filter { it.isNotBlank() },
            )
            val own = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
            if (u.versionCode <= own || (!u.force && p.getLong(KEY_SKIP_CODE, -1L) == u.versionCode)) null else u
        }
    } catch (_: Exception) { null }

    /** Remembers the code so that check no longer offers that (non-forced) version. */
    fun skip(context: Context, versionCode: Long) {
        prefs(context).edit().putLong(KEY_SKIP_CODE, versionCode).apply()
    }

    /** Saves the APK in the app's cache, reporting 0..100; throws on failure. */
    suspend fun download(context: Context, url: String, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "qiyu-update.apk")
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("下载失败(${resp.code})")
            val body = resp.body ?: throw IOException("下载失败")
            val total = body.contentLength()
            onProgress(0)
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    var done = 0L
                    var last = 0
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val pct = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else 0
                        if (pct != last) { last = pct; onProgress(pct) }
                    }
                }
            }
            onProgress(100)
        }
        file
    }

    /** Hands the APK to the system installer through the app's FileProvider. */
    fun install(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * 启动闸门：打开即查版本，有新版本就弹窗提醒。检查无结果或（普通升级时）被取消则不出现。
 *
 * 标题「发现新版本 X」+ 更新内容 bullet +「立即更新」按钮；
 * 强升时不可关闭，只能更新。
 */
@Composable
fun UpdateGate() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means nothing to show; every path that closes the dialog sets this back to null rather
    // than tracking visibility separately.
    var info by remember { mutableStateOf<AppUpdate?>(null) }
    var downloading by remember { mutableStateOf(false) }
    // Treated as a percentage: shown with a % sign and divided by 100 for the bar.
    var progress by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the check runs once when the gate enters composition, not on each
    // recomposition; a null result keeps the dialog hidden.
    LaunchedEffect(Unit) {
        info = withContext(Dispatchers.IO) { UpdateChecker.check(context) }
    }

    // Returning early from the composable renders nothing until a result arrives.
    val u = info ?: return

    AlertDialog(
        onDismissRequest = {
            if (!u.force && !downloading) {
                UpdateChecker.skip(context, u.versionCode)
                info = null
            }
        },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    if (downloading) return@TextButton
                    error = null
                    downloading = true
                    progress = 0
                    scope.launch {
                        // On failure `info` stays set, so the dialog remains with the button
                        // re-enabled for a retry.
                        try {
                            // The callback writes straight into Compose state, so each reported
                            // percentage recomposes the progress text and bar.
                            val apk = UpdateChecker.download(context, u.url) { progress = it }
                            downloading = false
                            // If install throws, the catch below shows the error and the dialog
                            // stays; `info` is cleared only after install returns.
                            UpdateChecker.install(context, apk)
                            info = null
                        } catch (e: Throwable) {
                            downloading = false
                            // A null exception message falls back to a generic network wording.
                            error = "更新失败，请稍后重试（${e.message ?: "网络异常"}）"
                        }
                    }
                },
            ) {
                Text(
                    if (downloading) "下载中…" else "立即更新",
                    color = C.brand,
                )
            }
        },
        dismissButton = if (u.force) null else {
            {
                TextButton(
                    enabled = !downloading,
                    onClick = {
                        UpdateChecker.skip(context, u.versionCode)
                        info = null
                    },
                ) { Text("暂不更新", color = C.sub) }
            }
        },
        title = {
            Text(
                "发现新版本 ${u.versionName}",
                fontSize = 17.sp,
                color = C.ink,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 260.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                if (u.sizeMb.isNotBlank()) {
                    Text("安装包 ${u.sizeMb}", color = C.sub, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // An empty notes list still shows one default line, so the body is never blank.
                if (u.notes.isEmpty()) {
                    Text("修复已知问题，优化使用体验。", color = C.ink, fontSize = 13.sp)
                } else {
                    u.notes.forEach {
                        Text("· $it", color = C.ink, fontSize = 13.sp)
                        Spacer(Modifier.height(6.dp))
                    }
                }
                if (downloading) {
                    Spacer(Modifier.height(14.dp))
                    Text("正在下载 $progress%", color = C.brand, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    // For example, progress 45 gives 0.45 of the bar.
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.height(4.dp),
                        color = C.brand,
                        trackColor = C.brandSoft,
                    )
                }
                // Cleared at the start of each new update attempt, so only the latest failure
                // appears.
                error?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = C.brand, fontSize = 13.sp)
                }
            }
        },
    )
}
