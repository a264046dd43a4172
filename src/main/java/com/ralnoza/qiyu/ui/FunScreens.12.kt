/*
 * Shows the user's block list and lets them lift a block. On entry a LaunchedEffect fetches
 * /api/blocks once (loadBlocks) into the data state, and the list redraws from that JSON. Tapping
 * an entry's button stores the entry in confirm, which opens the dialog. Confirming deletes
 * /api/blocks/{id} (blocksDelete), then fetches /api/blocks again. A failure in either request
 * only sets err, which is shown above the list.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.model.avatarUrl
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

import kotlinx.coroutines.launch

import org.json.JSONObject

// Blacklist screen: lists the blocked users, each with an unblock button behind a confirmation dialog.
@Composable
fun BlocksScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The dialog's click handler is not a suspend context, so the unblock request runs in this
    // scope; the scope is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    val data by dataState
    val errState = remember { mutableStateOf("") }
    val err by errState
    var confirm by remember { mutableStateOf<JSONObject?>(null) }

    // If the request fails, data stays null, so the loading line keeps showing beside the error
    // text.
    suspend fun load() = loadBlocks(dataState, errState)
    // With the Unit key this runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("黑名单", onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            ErrLine(err)
            val blocks = arr(data, "blocks")
            // A null value means nothing has loaded yet. This is checked before emptiness, so an
            // empty array shows EmptyBox rather than the spinner.
            if (data == null) LoadingLine()
            else if (blocks.length() == 0) {
                EmptyBox("黑名单是空的", "在对方资料页或聊天里可以拉黑")
            } else {
                for (i in 0 until blocks.length()) {
                    // Entries that are not objects, or that lack a user object, are skipped
                    // without notice.
                    val b = blocks.optJSONObject(i) ?: continue
                    val u = obj(b, "user") ?: continue
                    CardBox(Modifier.fillMaxWidth().padding(bottom = 8.dp), 12) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Avatar(avatarUrl(u.optString("avatar")), 42)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(u.optString("nickname"), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                if (b.optString("reason").isNotBlank())
                                    Text("原因：" + b.optString("reason"), color = C.sub, fontSize = 12.sp)
                            }
                            // The whole entry is kept, so the dialog can read its id later.
                            GhostBtn("解除") { confirm = b }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            CardBox { Text("拉黑后，双方互相不可见、不可发消息；该用户的互动与曝光也会被过滤。", color = C.sub, fontSize = 12.sp) }
            Spacer(Modifier.height(28.dp))
        }
    }

    confirm?.let { b ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    val id = b.optInt("id")
                    confirm = null
                    // The list is refetched rather than edited locally. If the delete
                    // throws, the refetch is skipped and the old list stays.
                    scope.launch { blocksDelete(id, dataState, errState) }
                }) { Text("解除") }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("取消") } },
            title = { Text("解除拉黑？") },
            text = { Text("解除后对方可重新发起好友或聊天。事后的新拉黑关系不会被自动恢复。") },
        )
    }
}
