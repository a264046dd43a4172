/*
 * Fetches runtime JSON for onDone; errors thrown inside onDone are swallowed as well.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

internal suspend fun AppViewModel.loadRuntimeTask(onDone: (JSONObject) -> Unit) {
    // Failures are silently ignored.
    runCatching {
        onDone(Http.getJson("/api/runtime"))
    }
}
