/*
 * Drives the update prompt against a server that reports version 1.1. The check keeps its memory
 * in the qiyu_update preferences: last_check_ms limits checks to once per interval, and
 * skip_version_code holds a version the user skipped. relaunch removes only the first, so a new
 * check runs while the skip is still remembered.
 */
package com.ralnoza.qiyu

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTestBase() {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun newVersion(force: Boolean = false) {
        state.versionCode = 2; state.versionName = "1.1"
        // force is read from the server data's app_version entry; a forced prompt has no skip
        // button.
        state.data.getJSONObject("app_version").put("force", force)
    }

    /** Lets the next launch check again (the check runs at most once per interval). */
    private fun relaunch() {
        scenario!!.close()
        app.getSharedPreferences("qiyu_update", Context.MODE_PRIVATE).edit().remove("last_check_ms").commit()
        launch()
    }

    @Test fun skippedUpdateIsNotOfferedAgain() {
        newVersion()
        launch()
        waitFor("发现新版本 1.1")
        tap("暂不更新")
        assertFalse(shows("发现新版本 1.1"))
        relaunch()
        // Waits out the fresh check; the skipped version must stay hidden.
        settle(1500)
        assertFalse(shows("发现新版本 1.1"))
    }

    @Test fun updateDownloadsAndOpensTheInstaller() {
        newVersion()
        launch()
        waitFor("发现新版本 1.1")
        tap("立即更新")
        // The prompt closes after the tap, and only then is the started activity inspected.
        compose.waitUntil(5000) { !shows("发现新版本 1.1") }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.ralnoza.qiyu.fileprovider", intent.data!!.authority)
        // The package is offered through the app's FileProvider from the cache dir, and the file
        // holds the server's QIYU-STUB-APK body.
        assertTrue(File(app.cacheDir, intent.data!!.lastPathSegment!!).readText().startsWith("QIYU-STUB-APK"))
    }

    @Test fun forcedUpdateCannotBeSkipped() {
        newVersion(force = true)
        // Version 2 is marked as skipped beforehand, yet a forced update still shows.
        app.getSharedPreferences("qiyu_update", Context.MODE_PRIVATE).edit().putLong("skip_version_code", 2).commit()
        launch()
        waitFor("发现新版本 1.1")
        assertFalse(shows("暂不更新"))
    }

    @Test fun versionIsCheckedOncePerInterval() {
        launch()
        settle(1000)
        // The newer version appears only after the first launch has checked. The relaunch keeps
        // last_check_ms, so no second check runs and no prompt appears.
        newVersion()
        scenario!!.close()
        launch()
        settle(1500)
        assertFalse(shows("发现新版本 1.1"))
    }
}
