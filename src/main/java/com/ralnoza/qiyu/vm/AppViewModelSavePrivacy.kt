/*
 * Posts a partial privacy patch and stores the resulting settings in _privacy, preferring the
 * server's returned copy.
 */
package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.net.Http
import org.json.JSONObject

suspend fun AppViewModel.savePrivacyTask(patch: JSONObject, onDone: () -> Unit) {
    try {
        val r = Http.post("/api/me/privacy", patch)
        // With no server copy, patch keys overwrite a string round-trip copy of the current
        // settings. If there are no current settings either, _privacy becomes null.
        val newPrivacy = r.optJSONObject("privacy") ?: _privacy.value?.let { base ->
            // 若未返回，在本地已有设置上合并改动
            (JSONObject(base.toString())).also { b ->
                patch.keys().forEach { k -> b.put(k, patch.get(k)) }
            }
        }
        _privacy.value = newPrivacy
        toast(r.optString("message").ifBlank { "已保存" })
        onDone()
    } catch (t: Throwable) {
        toast("保存失败")
    }
}
