/*
 * New-user onboarding, starting at the step the server gives: the basic profile (saved through
 * OnboardingFlowSaveAction and saveSocialProfile, then step "destiny"), the birth information or
 * its skip (saveDestinyInfo / skipDestiny, then step "prefs"), and the match preferences
 * (OnboardingPrefsFields, saved with vm.savePrefs plus the show-reference flag), after which
 * onDone hands control back to Root. The small read/set helpers below are the accessors the
 * pieces use on the shared state cells.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps every field of all three steps in remembered state cells, so going from one step to the
 * next keeps earlier input. The cells are seeded once, on first composition, and later
 * recompositions do not re-seed them.
 */
@Composable
fun OnboardingFlow(vm: AppViewModel, step: String, onDone: () -> Unit) {
    // The profile is read once here. The cells below copy it only when first remembered, so later
    // changes to vm.state do not refill fields the user is editing.
    val me = vm.state.value.me
    val scope = rememberCoroutineScope()
    // Seeded from the step argument only once, because remember has no key. After that only writes
    // to this cell change the page, and the cell is passed into each save.
    val stepState = remember { mutableStateOf(step) }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val nickname = remember { mutableStateOf(me?.nickname.orEmpty()) }
    val gender = remember { mutableStateOf(me?.gender.orEmpty()) }
    val seek = remember { mutableStateOf(me?.seekGender.orEmpty()) }
    val city = remember { mutableStateOf(me?.city.orEmpty()) }
    val bio = remember { mutableStateOf(me?.bio.orEmpty()) }
    val avatar = remember { mutableStateOf(me?.avatar.orEmpty()) }
    val birthDate = remember { mutableStateOf("") }
    val birthTime = remember { mutableStateOf("") }
    val birthCity = remember { mutableStateOf("") }
    // A missing profile or a stored bound of 0 or less falls back to 18. For example, ageMin 0
    // gives "18" and 25 gives "25". The bound is kept as text so the field can hold partial input.
    val ageMin = remember { mutableStateOf("${me?.ageMin?.takeIf { it > 0 } ?: 18}") }
    // The same fallback for the upper bound, with 80 as the default. A missing or non-positive
    // ageMax becomes "80".
    val ageMax = remember { mutableStateOf("${me?.ageMax?.takeIf { it > 0 } ?: 80}") }
    val sameCity = remember { mutableStateOf(false) }
    // Starts from the view model's current flag. It is written back only through setShowMatchRef,
    // inside the savePrefs callback.
    val showRef = remember { mutableStateOf(vm.state.value.showMatchRef) }

    Column(Modifier.fillMaxSize().background(C.bg).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(48.dp))
        Text("欢迎来到 Qiyu", color = C.ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        // Any step value other than "destiny" or "prefs" shows step 1. That matches the else
        // branch below, which renders the basic-profile form.
        Text(when (stepState.value) { "destiny" -> "第 2 步 / 共 3 步"; "prefs" -> "第 3 步 / 共 3 步"; else -> "第 1 步 / 共 3 步" },
            color = C.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp, bottom = 14.dp))
        // err is reset to empty before each save starts, so a message from an earlier attempt does
        // not stay on the screen while the next one runs.
        ErrLine(err.value)
        CardBox(Modifier, 16) {
            when (stepState.value) {
                "destiny" -> {
                    BirthInfoFields(birthDate, birthTime, birthCity)
                    Spacer(Modifier.height(14.dp))
                    PrimaryBtn("保存并继续", enabled = !busy.value) {
                        // busy is raised before the launch, so the enabled = !busy.value buttons
                        // turn off on the next recomposition. This blocks a second tap while the
                        // coroutine is still queued. The save receives busy and err so it can
                        // lower and fill them.
                        setBusy(busy, true); setErr(err, "")
                        // scope comes from rememberCoroutineScope, so this save is cancelled if
                        // OnboardingFlow leaves composition before it finishes.
                        scope.launch { saveDestinyInfo(vm, birthDate, birthTime, birthCity, stepState, err, busy) }
                    }
                    TextButton(onClick = {
                        setBusy(busy, true); setErr(err, "")
                        scope.launch { skipDestiny(vm, stepState, err, busy) }
                    }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("先跳过", color = C.sub) }
                }
                "prefs" -> {
                    OnboardingPrefsFields(ageMin, ageMax, sameCity, showRef)
                    Spacer(Modifier.height(14.dp))
                    PrimaryBtn("完成") {
                        // Text that does not parse falls back to the defaults. For example, ""
                        // gives 18 for the lower bound and "abc" gives 80 for the upper one.
                        // setShowMatchRef and onDone run only inside the callback handed to
                        // savePrefs.
                        vm.savePrefs(ageMin.value.toIntOrNull() ?: 18, ageMax.value.toIntOrNull() ?: 80, sameCity.value) {
                            vm.setShowMatchRef(showRef.value)
                            onDone()
                        }
                    }
                }
                else -> {
                    Text("基本资料", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(10.dp))
                    // Input longer than 20 characters is rejected whole rather than cut. Pasting
                    // 25 characters leaves the field as it was.
                    OutlinedTextField(value = nickname.value, onValueChange = { if (it.length <= 20) nickname.value = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true, shape = RoundedCornerShape(12.dp))
                    Spacer(Modifier.height(10.dp))
                    Text("性别", color = C.sub, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a gender chip always selects it, so once chosen, gender cannot
                        // go back to empty from here.
                        listOf("男", "女").forEach { s -> Chip(s, selected = gender.value == s) { gender.value = s } }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("想认识", color = C.sub, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Unlike gender, tapping the selected chip clears seek to "", which leaves
                        // the seeking preference open.
                        listOf("男", "女").forEach { s -> Chip(s, selected = seek.value == s) { seek.value = if (seek.value == s) "" else s } }
                    }
                    Spacer(Modifier.height(10.dp))
                    // City is capped at 20 characters in the same way as the nickname.
                    OutlinedTextField(value = city.value, onValueChange = { if (it.length <= 20) city.value = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("城市") }, singleLine = true, shape = RoundedCornerShape(12.dp))
                    Spacer(Modifier.height(10.dp))
                    // The bio allows up to 200 characters and is not single-line, so it grows
                    // within its fixed 110dp height.
                    OutlinedTextField(value = bio.value, onValueChange = { if (it.length <= 200) bio.value = it },
                        modifier = Modifier.fillMaxWidth().height(110.dp), label = { Text("个人简介") }, shape = RoundedCornerShape(12.dp))
                    Spacer(Modifier.height(14.dp))
                    // The second argument is the enabled flag. The action object is given every
                    // profile cell plus step, err and busy, so the save can read the form and move
                    // on to the next step.
                    PrimaryBtn("下一步", !busy.value,
                        OnboardingFlowSaveAction(scope, nicknameState = nickname, genderState = gender, vm = vm, seekState = seek,
                            cityState = city, bioState = bio, avatarState = avatar, stepState = stepState, errState = err, busyState = busy))
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Raises busy, clears the error and launches the social-profile save, which clears busy again. */
internal fun runOnboardingSave(
    scope: CoroutineScope,
    nicknameState: MutableState<String>,
    genderState: MutableState<String>,
    vm: AppViewModel,
    seekState: MutableState<String>,
    cityState: MutableState<String>,
    bioState: MutableState<String>,
    avatarState: MutableState<String>,
    stepState: MutableState<String>,
    errState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Runs synchronously on the tap, before the coroutine is scheduled. This means busy is already
    // true when the next frame composes.
    setBusy(busyState, true); setErr(errState, "")
    scope.launch {
        // All the cells are passed by reference. The save reads the values current when it runs,
        // not when the tap happened.
        saveSocialProfile(vm, nicknameState, genderState, seekState, cityState, bioState, avatarState, stepState, errState, busyState)
    }
}

/**
 * Each of these helpers only reads or writes .value. A write through them is a snapshot state
 * write, so any composable reading that cell recomposes.
 */
internal fun readNickname(state: MutableState<String>): String = state.value
internal fun readGender(state: MutableState<String>): String = state.value
internal fun readSeek(state: MutableState<String>): String = state.value
internal fun readCity(state: MutableState<String>): String = state.value
internal fun readBio(state: MutableState<String>): String = state.value
internal fun readAvatar(state: MutableState<String>): String = state.value
internal fun readBirthDate(state: MutableState<String>): String = state.value
internal fun readBirthTime(state: MutableState<String>): String = state.value
internal fun readBirthCity(state: MutableState<String>): String = state.value
internal fun setBirthDate(state: MutableState<String>, value: String) { state.value = value }
internal fun setBirthTime(state: MutableState<String>, value: String) { state.value = value }
internal fun setBirthCity(state: MutableState<String>, value: String) { state.value = value }
/**
 * The step string written here picks the branch shown by the when block in OnboardingFlow.
 */
internal fun setStep(state: MutableState<String>, value: String) { state.value = value }
internal fun setErr(state: MutableState<String>, value: String) { state.value = value }
/**
 * busy is shared by both destiny buttons and "下一步". Whatever lowers it must run on every path out
 * of a save, or those buttons stay disabled.
 */
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
