/*
 * Each function either returns the current value of a Compose MutableState or replaces it, with no
 * check or other side effect, so caller and composable share the very cell passed in. The
 * functions differ only in the cell's value type: String, Boolean, JSONObject or JSONArray, the
 * last two also in nullable forms. Since MutableState is snapshot state, a write here makes
 * composables that read the same cell recompose with the new value. No call order is required; a
 * read before any write returns the value the cell was created with.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// Helpers that read and write the Compose state cells used by the more-screens composables.
fun readDeactivateScreen115(state: MutableState<String>): String {
    // Reading value during composition registers the caller as an observer of this cell, so it
    // recomposes when a writer replaces the value.
    return state.value
}

fun readDeactivateScreen118(state: MutableState<String>): String {
    return state.value
}

private fun readDeactivateScreen121(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeDeactivateScreen122(state: MutableState<Boolean>, value: Boolean) {
    // The Boolean is stored directly, so a toggle is up to the caller, which must pass the negated
    // current value.
    state.value = value
}

private fun readDeactivateScreen124(state: MutableState<String>): String {
    return state.value
}

fun readDeactivateScreen127(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeDeactivateScreen128(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only the reference is stored, so later put() calls on the same JSONObject change no state and
 * trigger no recomposition; a new object must be passed.
 */
private fun writeProfileEditScreen2(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

fun writeProfileEditScreen5(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeProfileEditScreen8(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen17(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen20(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen23(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen26(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen29(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen32(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileEditScreen35(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The nullable type lets null be stored like any other value, so readers of this cell must handle
 * the null case.
 */
private fun writeFeedbackScreen50(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun writeFeedbackScreen53(state: MutableState<JSONArray>, value: JSONArray) {
    state.value = value
}

fun writeFeedbackScreen56(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeFeedbackScreen59(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeFeedbackScreen65(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeFeedbackScreen68(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeFeedbackScreen71(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeFeedbackScreen74(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun writeFeedbackScreen77(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * As with JSONObject cells, mutating the stored JSONArray in place is not observed; only assigning
 * another array, or null, is.
 */
private fun writeLegalScreen88(state: MutableState<JSONArray?>, value: JSONArray?) {
    state.value = value
}

fun writeLegalScreen91(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun writeLegalScreen94(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeInviteScreen103(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun writeInviteScreen106(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The whole string is replaced in one assignment, so any edit must be applied to the text before
 * it is passed in.
 */
fun writeDeactivateScreen116(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeDeactivateScreen119(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeDeactivateScreen125(state: MutableState<String>, value: String) {
    state.value = value
}
