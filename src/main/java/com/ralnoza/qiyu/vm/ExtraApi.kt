/*
 * Wraps Http calls in coroutines on the view model's scope, so screens pass only a path, an
 * optional JSON body and callbacks. The plain variants report failures through toast. The strict
 * variants give the error text to onErr instead.
 */
package com.ralnoza.qiyu.vm

import androidx.lifecycle.viewModelScope
import com.ralnoza.qiyu.net.Http
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Message to show for a failed call, with a default when the error has no usable message */
private fun errText(e: Throwable): String = e.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"

/**
 * ExtraApi.kt
 *
 * High-level wrappers around the HTTP client for convenient API calls.
 */
fun AppViewModel.apiGet(path: String, onOk: (JSONObject) -> Unit) {
    // Launching on viewModelScope ties the request to the view model's lifetime, and callers get
    // no Job back.
    viewModelScope.launch {
        // onOk runs outside runCatching, so an exception it throws is not turned into a toast.
        runCatching { Http.getJson(path) }
            .onSuccess { onOk(it) }
            .onFailure { toast(errText(it)) }
    }
}

/** Send an API request with POST */
fun AppViewModel.apiPost(path: String, body: JSONObject = JSONObject(), onOk: (JSONObject) -> Unit = {}) {
    viewModelScope.launch {
        runCatching { Http.post(path, body) }
            .onSuccess { onOk(it) }
            .onFailure { toast(errText(it)) }
    }
}

/** Send an API request with PUT */
fun AppViewModel.apiPut(path: String, body: JSONObject = JSONObject(), onOk: (JSONObject) -> Unit = {}) {
    viewModelScope.launch {
        runCatching { Http.put(path, body) }
            .onSuccess { onOk(it) }
            .onFailure { toast(errText(it)) }
    }
}

/** Send an API request with strict error handling */
fun AppViewModel.apiPostStrict(path: String, body: JSONObject = JSONObject(), onOk: (JSONObject)->Unit={}, onErr: (String)->Unit={}) {
    viewModelScope.launch {
        // onOk is inside the try, so an exception from the callback itself also reaches onErr.
        try { onOk(Http.post(path, body)) } catch (e: Exception) { onErr(errText(e)) }
    }
}

/** Send an API request with strict error handling */
fun AppViewModel.apiGetStrict(path: String, onOk: (JSONObject)->Unit={}, onErr: (String)->Unit={}) {
    viewModelScope.launch {
        try { onOk(Http.getJson(path)) } catch (e: Exception) { onErr(errText(e)) }
    }
}

/** Result of submitFeedback: ok, the error text, and the reply */
data class ApiResult(val ok: Boolean, val err: String? = null, val json: JSONObject? = null)

// Plain-call forms for screens that pass the view model as the first argument
@JvmName("apiGetOf") fun apiGet(vm: AppViewModel, path: String, onOk: (JSONObject) -> Unit) = vm.apiGet(path, onOk)
@JvmName("apiPostOf") fun apiPost(vm: AppViewModel, path: String, body: JSONObject = JSONObject(), onOk: (JSONObject) -> Unit = {}) = vm.apiPost(path, body, onOk)
@JvmName("apiPostStrictOf") fun apiPostStrict(vm: AppViewModel, path: String, body: JSONObject = JSONObject(), onOk: (JSONObject)->Unit={}, onErr: (String)->Unit={}) = vm.apiPostStrict(path, body, onOk, onErr)
