/*
 * Renders the "me" tab, which is either one full-screen sub-page or the main profile list. Three
 * keys pick what shows: a pending user profile wins first, then the string key `sub`, and
 * otherwise the list itself. Every sub-page gets a callback that resets its key, which brings back
 * the list. Profile data comes from the view model's state flow, while membership info arrives
 * through a callback into local state.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

@Composable
fun MeScreen(vm: AppViewModel) {
    // Collected as Compose state, so any change to the view model's state recomposes this screen.
    val s by vm.state.collectAsState()
    // These locals use plain remember, so they survive recomposition but reset if this composable
    // leaves the composition.
    var showLogout by remember { mutableStateOf(false) }
    val subState = remember { mutableStateOf("") }
    var sub by subState
    // Set only from the likes page; holds the user id and name of the profile to open over
    // everything else.
    var pending by remember { mutableStateOf<Pair<Int,String>?>(null) }
    // Stays null until the view model's callback first delivers a value, and the UI substitutes
    // defaults for null.
    var membership by remember { mutableStateOf<MembershipState?>(null) }
    // Both effects sit above the early returns, so they stay in the composition and are not
    // restarted when sub-pages open and close.
    LaunchedEffect(Unit) {
        vm.loadMe()
        vm.loadCsUnread()
    }
    LaunchedEffect(Unit) {
        vm.membershipState { membership = it }
    }

    // Checked before `sub`, so a profile opened from "likes" covers that page. Closing it clears
    // only `pending`, and the likes page shows again.
    pending?.let { (uid, name) ->
        UserProfileScreen(vm, uid, name) { pending = null }
        return
    }
    if (sub.isNotEmpty()) {
        // Some pages also get a second callback that sets `sub` to another key. Settings can
        // switch to any key and the member page jumps to "cs", while the score page switches only
        // on a non-empty key.
        when (sub) {
            "edit" -> ProfileEditScreen(vm) { sub = "" }
            "settings" -> SettingsScreen(vm, { sub = "" }, { sub = it })
            "member" -> MemberCenterScreen(vm, { sub = "" }, { sub = "cs" })
            "prefs" -> PrefsScreen(vm) { sub = "" }
            "bazi" -> BaziScreen(vm) { sub = "" }
            "cabinet" -> CabinetScreen(vm) { sub = "" }
            "privacy" -> PrivacyScreen(vm) { sub = "" }
            "invite" -> InviteScreen(vm) { sub = "" }
            "rank" -> RankScreen(vm) { sub = "" }
            "notices" -> NoticesScreen(vm) { sub = "" }
            "cs" -> CsScreen(vm) { sub = "" }
            "404" -> NotFoundScreen { sub = "" }
            "skins" -> SkinScreen(vm) { sub = "" }
            "lottery" -> LotteryScreen(vm) { sub = "" }
            "score" -> ProfileScoreScreen(vm, { sub = "" }) { if (it.isNotEmpty()) sub = it }
            "avatar" -> AvatarVerifyScreen(vm) { sub = "" }
            "realname" -> RealnameScreen(vm) { sub = "" }
            "blocks" -> BlocksScreen(vm) { sub = "" }
            "gifts" -> GiftShopScreen(vm) { sub = "" }
            "feedback" -> FeedbackScreen(vm) { sub = "" }
            "likes" -> LikesScreen(vm, { sub = "" }) { id, name -> pending = id to name }
            "birthdays" -> BirthdayScreen(vm) { sub = "" }
            "deactivate" -> DeactivateScreen(vm) { sub = "" }
            "legal" -> LegalScreen(vm) { sub = "" }
            else -> sub = ""
        }
        // Without this return, the main list would also draw beneath the sub-page.
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        PageTitle("我的", null) { TextButton(onClick = { sub = "settings" }) { Text("设置") } }
        val me = s.me
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Until `s.me` is loaded, only a placeholder box shows, and none of the cards or menu
            // rows are drawn.
            if (me == null) EmptyBox("资料还没读到", "下拉刷新试试")
            else {
                CardBox(padding = 18) {
                    ProfileHeader(me, subState)
                }
                Spacer(Modifier.height(12.dp))
                // A null membership is drawn as a default `MembershipState()` until the callback
                // reports the real one.
                MemberBanner(membership ?: MembershipState()) { sub = "member" }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { sub = "lottery" }, modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(13.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = C.brand),
                ) { Text("抽奖") }
                Spacer(Modifier.height(14.dp))
                CardBox(padding = 0) {
                    MeRow("编辑资料", null) { sub = "edit" }; HorizontalDivider(thickness = .6.dp, color = C.line)
                    // Detail text has three cases: a member with a blank summary gets fallback
                    // text, a non-member gets the upsell line, and a null membership gets the
                    // generic hint.
                    MeRow("会员中心", membership?.let { if (it.isMember) it.summary.ifBlank { "会员生效中" } else "开通后查看完整契合度报告" } ?: "查看会员权益") { sub = "member" }; HorizontalDivider(thickness = .6.dp, color = C.line)
                    MeRow("我的契合档案", "查看性格与匹配参考") { sub = "bazi" }; HorizontalDivider(thickness = .6.dp, color = C.line)
                    // The age range comes from the loaded prefs, so ageMin 22 and ageMax 35
                    // display as "22-35 岁". Without prefs the row shows the 18-80 range.
                    MeRow("偏好设置", s.prefs?.let { "${it.ageMin}-${it.ageMax} 岁" } ?: "18-80 岁") { sub = "prefs" }; HorizontalDivider(thickness = .6.dp, color = C.line)
                    MeRow("隐私与安全", "隐藏活跃") { sub = "privacy" }; HorizontalDivider(thickness = .6.dp, color = C.line)
                    MeRow("黑名单", null) { sub = "blocks" }; HorizontalDivider(thickness = .6.dp, color = C.line)
                    MeRow("我的礼物柜", null) { sub = "cabinet" }
                }
                Spacer(Modifier.height(14.dp))
                CardBox(padding = 0) {
                    MeRow("设置", null) { sub = "settings" }; HorizontalDivider(thickness = .6.dp, color = C.line)
                    MeRow("退出登录", null) { showLogout = true }
                }
                Spacer(Modifier.height(22.dp))
                Text("Acmesoft · Encounter", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, color = C.sub, fontSize = 11.5.sp)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // Placed after the column but reachable only on the main list, because both sub-page branches
    // return early. Confirm closes the dialog before calling `vm.logout()`.
    if (showLogout) AlertDialog(
        onDismissRequest = { showLogout = false },
        confirmButton = { TextButton(onClick = { showLogout = false; vm.logout() }) { Text("退出") } },
        dismissButton = { TextButton(onClick = { showLogout = false }) { Text("取消") } },
        title = { Text("退出登录") },
        text = { Text("确定要退出当前账号吗？") },
        containerColor = C.card,
    )
}

/**
 * Stacks a value over its label, with the value in larger semibold ink and the label smaller in
 * the secondary colour.
 */
@Composable
internal fun StatItem(value: String, label: String) {
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(value, color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = C.sub, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
/**
 * Builds one menu line with a label, optional detail text and a trailing chevron. `clickable`
 * comes before `padding`, so the padded area also takes taps, and `weight(1f)` pushes the chevron
 * to the right edge. A null or blank detail is skipped, so no empty gap is left.
 */
@Composable
private fun MeRow(label: String, detail: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(label, color = C.ink, fontSize = 14.sp)
            if (!detail.isNullOrBlank()) Text(detail, modifier = Modifier.padding(top = 2.dp), color = C.sub, fontSize = 11.5.sp)
        }
        Text("›", color = C.sub, fontSize = 16.sp)
    }
}
