/*
 * The settings page of an open chat: the peer (tap to open the profile) and the chat skins. The
 * skin rows open a sheet for their slot, where SkinSlotContent applies an unlocked skin; its
 * refresh counter reloads the skin list and SkinStore.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.model.Profile
import com.ralnoza.qiyu.model.toProfile
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.apiGet
import org.json.JSONObject

/**
 * The screen keeps its own state for the peer profile, the skin list, the applied skins, a refresh
 * counter and the open sheet slot, and it reads only the view model's network helper.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatSettingsScreen(vm: AppViewModel, tid: Int, ocid: Int, name: String, avatar: String, onBack: () -> Unit, onOpenUser: (Int, String) -> Unit) {
    // Keyed on ocid, so opening another chat starts with a null peer again; until the profile
    // arrives, the header falls back to the name and avatar passed in.
    val peer = remember(ocid) { mutableStateOf<Profile?>(null) }
    val skins = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val applied = remember { mutableStateOf<JSONObject?>(null) }
    // Bumping this counter re-keys the skin fetch below, so the skin list, the applied map and
    // SkinStore reload together.
    val refresh = remember { mutableStateOf(0) }
    // The slot whose sheet is open, or null when no sheet is shown; its value is also looked up in
    // titles.
    val skinSheet = remember { mutableStateOf<String?>(null) }
    // A slot missing from this map uses its raw key as the sheet title.
    val titles = mapOf("bubble" to "气泡样式", "font" to "字体样式", "board" to "背景样式")

    // Only the "user" object of the response becomes a Profile; when that object is absent, peer
    // is set to null.
    LaunchedEffect(ocid) { vm.apiGet("/api/users/$ocid") { peer.value = it.optJSONObject("user")?.toProfile() } }
    LaunchedEffect(refresh.value) {
        vm.apiGet("/api/skins") { d ->
            val arr = d.arr("skins")
            // mapNotNull drops entries that are not JSON objects, so every item in skins can be
            // read with optString.
            skins.value = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            applied.value = d.optJSONObject("applied")
            // SkinStore.load gets the whole response, so it is refreshed on every reload together
            // with skins and applied.
            SkinStore.load(d)
        }
    }
    // The name of the skin applied in a slot; "默认" when none matches.
    val appliedName = { slot: String ->
        skins.value.firstOrNull { it.optString("slot") == slot && (it.optBoolean("active") || it.optString("key") == applied.value?.optString(slot)) }
            ?.optString("name") ?: "默认"
    }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("聊天设置", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            CardBox(padding = 14) {
                // The tap passes the loaded nickname when there is one, else the name the caller
                // gave.
                Row(Modifier.fillMaxWidth().clickable { onOpenUser(ocid, peer.value?.nickname ?: name) }, verticalAlignment = Alignment.CenterVertically) {
                    // A non-blank avatar from the caller takes priority; the profile's avatarUrl
                    // is used only when the caller's avatar is blank, and "" leaves the
                    // placeholder.
                    Avatar(avatar.ifBlank { peer.value?.avatarUrl ?: "" }, size = 48)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(peer.value?.nickname ?: name, color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        // An age of 0 or below shows nothing, and MetaRow drops blank parts: age
                        // 25 with a blank city gives "25 岁" with no trailing " · ".
                        MetaRow(peer.value?.age?.takeIf { it > 0 }?.let { "$it 岁" } ?: "", peer.value?.city ?: "")
                    }
                    Text("查看资料 ›", color = C.sub, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("聊天装扮", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // Padding 0 lets the rows reach the card edges.
            CardBox(padding = 0) { SkinLinkRows(appliedName, skinSheet) }
        }
    }

    // The sheet is drawn after the Column, outside it, so it covers the whole screen; dismissing
    // it sets the slot back to null.
    skinSheet.value?.let { slot ->
        ModalBottomSheet(onDismissRequest = { skinSheet.value = null }, containerColor = C.card) {
            Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
                // Only the skins of the open slot are passed in, along with the shared applied and
                // refresh states, so an apply inside the sheet can trigger the reload here.
                SkinSlotContent(titles[slot] ?: slot, slot, applied, skins.value.filter { it.optString("slot") == slot }, vm, refresh)
            }
        }
    }
}
