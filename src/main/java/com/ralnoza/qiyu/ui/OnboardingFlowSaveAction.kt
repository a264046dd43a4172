/*
 * Bundles the onboarding form states, view model and coroutine scope into a no-argument function
 * object, usable wherever a () -> Unit callback is expected.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.MutableState
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class OnboardingFlowSaveAction(
    private val scope: CoroutineScope,
    private val nicknameState: MutableState<String>,
    private val genderState: MutableState<String>,
    private val vm: AppViewModel,
    private val seekState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val bioState: MutableState<String>,
    private val avatarState: MutableState<String>,
    private val stepState: MutableState<String>,
    private val errState: MutableState<String>,
    private val busyState: MutableState<Boolean>
) : () -> Unit {

    /**
     * It passes the state holders themselves rather than their values, so whatever
     * runOnboardingSave reads reflects the form at call time.
     */
    override fun invoke() {
        runOnboardingSave(scope, nicknameState, genderState, vm, seekState, cityState, bioState, avatarState, stepState, errState, busyState)
    }
}
