/*
 * Fetches feedback metadata and the user's own feedback list into Compose state holders, and wraps
 * each holder in small read and write helpers. loadFeedback runs the two requests in order and
 * applies each result to its state. It then picks a default category from the stored metadata. Any
 * exception ends the sequence and is stored in the error state.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.net.Http
import kotlin.text.isBlank
import org.json.JSONArray
import org.json.JSONObject

private fun applyMeta(state: MutableState<JSONObject?>, meta: JSONObject) { state.value = meta }
private fun applyMineList(state: MutableState<JSONArray>, items: JSONArray) { state.value = items }
fun setError(state: MutableState<String>, message: String) { state.value = message }
private fun setCategory(state: MutableState<String>, value: String) { state.value = value }
fun readMeta(state: MutableState<JSONObject?>) = state.value
private fun readError(state: MutableState<String>) = state.value
private fun readContent(state: MutableState<String>) = state.value
private fun readPublic(state: MutableState<Boolean>) = state.value
fun writePublic(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readCategoryInput(state: MutableState<String>) = state.value
fun readContact(state: MutableState<String>) = state.value
fun readSource(state: MutableState<String>) = state.value
private fun readDraft(state: MutableState<JSONObject?>) = state.value
fun readMessage(state: MutableState<String>) = state.value

/**
 * Must be called from a coroutine. State applied before a failure stays applied.
 */
suspend fun loadFeedback(
    metaState: MutableState<JSONObject?>,
    mineState: MutableState<JSONArray>,
    categoryInput: MutableState<String>,
    error: MutableState<String>
) {
    try {
        val meta = Http.getJson("/api/feedback/meta")
        applyMeta(metaState, meta)
        // This request is made only after the metadata has loaded and been applied, so a metadata
        // failure leaves the list untouched.
        val mine = Http.getJson("/api/feedback/mine")
        applyMineList(mineState, mine.arr("items"))
        // Preselect the first category when none has been chosen yet
        if (readCategoryInput(categoryInput).isBlank()) {
            // Reads the categories back from metaState rather than from the local meta, so it sees
            // whatever applyMeta stored.
            setCategory(categoryInput, readMeta(metaState).arr("categories").optString(0))
        }
    } catch (exception: Exception) {
        // Failures from either request, or from applying their results, all end here; a fixed
        // fallback text is used when the exception has no message.
        setError(error, exception.message ?: "加载失败")
    }
}
