/*
 * The Discover tab: today's theme, the daily check-in with its week card, the match references
 * (shown while showMatchRef is on) and the recommended cards with like and pass. The filter sheet
 * edits the age range, same-city priority, the wished gender (applied to the cards shown) and the
 * match-reference switch; applying it reloads the cards.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

/**
 * The filter edits live in local states owned here and handed to FilterSheetContent. Only the
 * gender is applied on this screen, as a filter on the cards; the other values take effect through
 * the reload when the sheet is applied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverScreen(vm: AppViewModel, onOpenUser: (Int, String) -> Unit, onOpenChats: () -> Unit, onOpenMe: () -> Unit) {
    // Each new state from the view model recomposes the whole tab, including the badge-free page
    // title and all cards.
    val s by vm.state.collectAsState()
    val me = s.me
    val showFilter = remember { mutableStateOf(false) }
    // "" means no gender wish. The sheet opener does not reset it, so the last pick survives
    // reopening the sheet, but not leaving composition.
    val gender = remember { mutableStateOf("") }
    // Age bounds are kept as text for the input boxes and are refilled every time the sheet opens.
    val ageMin = remember { mutableStateOf("") }
    val ageMax = remember { mutableStateOf("") }
    val sameCity = remember { mutableStateOf(false) }
    // Starts true, but opening the sheet overwrites it with s.showMatchRef.
    val showRef = remember { mutableStateOf(true) }

    // The stored prefs are loaded too, so applying the sheet keeps the methods and weight that it
    // doesn't show.
    LaunchedEffect(Unit) { vm.loadDiscover(); vm.loadToday(); vm.loadMatchRefs(); vm.loadPrefs() }

    Column(Modifier.fillMaxSize().background(C.bg).verticalScroll(rememberScrollState())) {
        // When the sheet opens, each age bound comes from prefs, then from the profile, then 18 or
        // 80, and a value of 0 or below counts as unset. For example, prefs.ageMin = 0 gives "18"
        // even when me.ageMin is 22, because the fallback to me happens only when the prefs value
        // is null.
        PageTitle("遇见", "今日还可喜欢 ${s.likesLeft} 次") {
            // The sheet opens on the stored values; edits stay local until it is applied.
            TextButton(onClick = {
                ageMin.value = (s.prefs?.ageMin ?: me?.ageMin)?.takeIf { it > 0 }?.toString() ?: "18"
                ageMax.value = (s.prefs?.ageMax ?: me?.ageMax)?.takeIf { it > 0 }?.toString() ?: "80"
                sameCity.value = s.prefs?.cityPriority ?: false
                showRef.value = s.showMatchRef
                showFilter.value = true
            }) { Text("筛选") }
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The theme card appears only once today is loaded; while it is null, nothing takes
            // its place.
            s.today?.let { t ->
                CardBox(padding = 14) {
                    Text("今日主题 · ${t.name}", color = C.brand, fontSize = 12.sp)
                    Text(t.title, color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                    if (t.note.isNotBlank()) Text(t.note, color = C.sub, fontSize = 12.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 4.dp))
                    t.tips.forEach { Text("· $it", color = C.ink, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp)) }
                    // MetaRow skips blank parts, so with no lucky colour and an empty outfit list
                    // the line is blank; outfit items are joined with "、".
                    MetaRow(t.luckyName.takeIf { it.isNotBlank() }?.let { "幸运色 $it" } ?: "", t.outfit.joinToString("、"))
                    t.directions.forEach { (name, action) -> Text("$name：$action", color = C.sub, fontSize = 12.sp) }
                }
            }

            CardBox(padding = 14) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Only the text column opens the me tab; the button next to it does not.
                    Column(Modifier.weight(1f).clickable(onClick = onOpenMe)) {
                        Text("每日签到", color = C.ink, fontSize = 14.sp)
                        Text("积分 ${me?.points ?: 0} · 已连续 ${me?.streak ?: 0} 天 ›", color = C.sub, fontSize = 11.5.sp)
                    }
                    // Enabled unless checkedInToday is true, so it is also enabled while me is
                    // still null.
                    Button(onClick = { vm.checkin() }, enabled = me?.checkedInToday != true, shape = RoundedCornerShape(13.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = C.brand)) {
                        Text(if (me?.checkedInToday == true) "今日已签到" else "签到")
                    }
                }
            }
            // The week card is passed the view model itself and draws from it on its own.
            CheckinWeekCard(vm)

            // Both the switch and a non-empty list are needed. The same flag also hides the score,
            // label and summary on each card below.
            if (s.showMatchRef && s.matchRefs.isNotEmpty()) {
                Text("匹配参考", color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    s.matchRefs.forEach { r ->
                        Column(Modifier.clickable { onOpenUser(r.user.id, r.user.nickname) }, horizontalAlignment = Alignment.CenterHorizontally) {
                            Avatar(r.user.avatarUrl, size = 48)
                            Text(r.user.nickname, color = C.ink, fontSize = 12.sp)
                            Text("${r.score}% ${r.label}", color = C.brand, fontSize = 11.sp)
                        }
                    }
                }
            }

            // The wished gender of the filter sheet narrows the cards shown; "" (不限) keeps them all.
            val cards = s.discover.filter { gender.value.isEmpty() || it.user.gender == gender.value }
            // This also shows when cards are loaded but every one is filtered out by the gender
            // wish.
            if (cards.isEmpty()) EmptyBox("今天的推荐看完了", "调整筛选条件，或明天再来看看")
            cards.forEach { c ->
                val u = c.user
                CardBox(padding = 16) {
                    Row(Modifier.fillMaxWidth().clickable { onOpenUser(u.id, u.nickname) }, verticalAlignment = Alignment.CenterVertically) {
                        Avatar(u.avatarUrl, size = 56)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(u.nickname, color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            // An age of 0 or below is left out, and a blank city or active part is
                            // skipped by MetaRow.
                            MetaRow(u.age.takeIf { it > 0 }?.let { "$it 岁" } ?: "", u.city, u.active)
                        }
                        // The score column is drawn only while match references are on, so the
                        // nickname's weighted column takes the whole row otherwise.
                        if (s.showMatchRef) Column(horizontalAlignment = Alignment.End) {
                            Text("${c.score}%", color = C.brand, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                            if (c.label.isNotBlank()) Text(c.label, color = C.sub, fontSize = 11.sp)
                        }
                    }
                    if (u.bio.isNotBlank()) Text(u.bio, color = C.ink, fontSize = 13.sp, lineHeight = 20.sp, modifier = Modifier.padding(top = 8.dp))
                    if (s.showMatchRef && c.summary.isNotBlank()) Text(c.summary, color = C.sub, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp))
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // passUser is given an empty callback, so nothing on this screen reacts to
                        // the result of a pass.
                        Button(onClick = { vm.passUser(u.id) {} }, modifier = Modifier.weight(1f).height(42.dp), shape = RoundedCornerShape(13.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = C.brandSoft, contentColor = C.brand)) { Text("跳过") }
                        // A like answered earlier makes the pair mutual: the chat is open, so go to the chat list.
                        Button(onClick = { vm.likeUser(u.id, {}) { vm.toast("互相喜欢，已解锁聊天"); onOpenChats() } },
                            modifier = Modifier.weight(1f).height(42.dp), shape = RoundedCornerShape(13.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = C.brand)) { Text("喜欢") }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The apply callback closes the sheet and reloads the cards. A swipe or outside tap only
    // closes it, and the local edits stay until the next opening overwrites them, except gender.
    if (showFilter.value) {
        ModalBottomSheet(onDismissRequest = { showFilter.value = false }, containerColor = C.card) {
            // The sheet receives the state holders themselves, so its edits write straight into
            // them; a gender change filters the visible cards at once, before apply.
            FilterSheetContent(vm, { showFilter.value = false; vm.loadDiscover() }, gender, ageMin, ageMax, sameCity, showRef)
        }
    }
}
