/*
 * Shows the user's conversation list, refreshed from the view model every five seconds, with a
 * notices entry, a search box and a bulk-delete mode. All data comes from the view model state,
 * and all local UI state is held in remembered variables: showNotices, the search keyword, the
 * manage flag with its selection set, and the id waiting for delete confirmation. Deletions go
 * only through vm.deleteThread or vm.deleteThreads, and the list redraws when the state flow next
 * emits.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.delay

/** 会话列表：每 5 秒轮询，带「系统通知」入口；支持搜索会话。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatsScreen(vm: AppViewModel, onOpen: (threadId: Int, name: String) -> Unit, onMeet: () -> Unit = {}) {
    // The state snapshot supplies threads, unread, noticeUnread and chatsLeft, and each new
    // emission recomposes the whole screen.
    val s by vm.state.collectAsState()
    var showNotices by remember { mutableStateOf(false) }
    var keyword by remember { mutableStateOf("") }
    // 批量管理 + 删除二次确认。
    var manage by remember { mutableStateOf(false) }
    // Holds thread ids, and is always replaced with a new set instead of being mutated, so Compose
    // sees each change and recomposes.
    var selected by remember { mutableStateOf(setOf<Int>()) }
    // A non-null value is the id waiting for confirmation, and it is what makes the confirmation
    // dialog appear.
    var pendingDelete by remember { mutableStateOf<Int?>(null) }
    var pendingName by remember { mutableStateOf("") }
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. It is called before the early return below, so polling keeps running while
    // notices are shown.
    LaunchedEffect(Unit) { while (true) { vm.refreshThreads(); delay(5000) } }

    // Replaces the entire screen with the notices view, whose callback clears the flag and brings
    // the list back.
    if (showNotices) { NoticesScreen(vm) { showNotices = false }; return }

    // The confirm button reads the id before clearing pendingDelete, so the dialog closes and the
    // delete still gets a valid id.
    if (pendingDelete != null) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    val id = pendingDelete!!; pendingDelete = null; vm.deleteThread(id)
                }) { Text("删除", color = C.danger) }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
            title = { Text("删除会话") },
            text = { Text("确认删除与「$pendingName」的会话？删除后消息也会一并移除，无法恢复。") },
        )
    }

    // Trimming means a keyword of only spaces counts as blank and shows every thread.
    val q = keyword.trim()
    // Case-insensitive substring match on nickname, city or preview text, and any one match is
    // enough.
    val filtered = if (q.isBlank()) s.threads else s.threads.filter { t ->
        t.user.nickname.contains(q, ignoreCase = true) || t.user.city.contains(q, ignoreCase = true) ||
            t.preview.contains(q, ignoreCase = true)
    }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        // Joins only the non-zero counts, for example unread 3 and noticeUnread 2 give "3 条未读 · 2
        // 条通知". When both are 0 the joined string is empty, ifBlank turns it into null, and no
        // subtitle is shown.
        PageTitle("消息", listOfNotNull(
            if (s.unread > 0) "${s.unread} 条未读" else null,
            if (s.noticeUnread > 0) "${s.noticeUnread} 条通知" else null,
        ).joinToString(" · ").ifBlank { null }) {
            // Clears the selection both when entering and when leaving manage mode, so old ticks
            // never carry over.
            TextButton(onClick = { manage = !manage; selected = setOf() }) {
                Text(if (manage) "完成" else "批量删除")
            }
        }
        // A negative chatsLeft hides this banner. A value of 0 still shows it, but with the
        // alternate text instead of a count.
        if (s.chatsLeft >= 0) {
            Row(Modifier.fillMaxWidth().clickable { onMeet() }
                .padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (s.chatsLeft > 0) "还能发起 ${s.chatsLeft} 个新会话" else "会话都在这里",
                    Modifier.weight(1f), color = C.sub, fontSize = 12.5.sp)
                Spacer(Modifier.width(8.dp))
                Text("去遇见 ›", color = C.brand, fontSize = 12.5.sp)
            }
            HorizontalDivider(color = C.line, thickness = 0.6.dp)
        }
        Row(Modifier.fillMaxWidth().clickable { showNotices = true }
            .padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("系统通知", Modifier.weight(1f), color = C.ink, fontSize = 14.sp)
            if (s.noticeUnread > 0) {
                Box(Modifier.background(C.brand, CircleShape)
                    .padding(horizontal = 7.dp, vertical = 2.dp), contentAlignment = Alignment.Center) {
                    // Caps the badge text, so 150 displays as "99+".
                    Text(if (s.noticeUnread > 99) "99+" else "${s.noticeUnread}",
                        color = Color.White, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.width(6.dp))
            Text("›", color = C.sub, fontSize = 15.sp)
        }
        HorizontalDivider(color = C.line, thickness = 0.6.dp)
        androidx.compose.material3.OutlinedTextField(
            value = keyword,
            onValueChange = { keyword = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
            shape = RoundedCornerShape(12.dp),
            placeholder = { Text("搜索昵称、城市或消息", fontSize = 13.sp) },
            leadingIcon = { Text("🔍", fontSize = 13.sp) },
            trailingIcon = {
                if (keyword.isNotBlank()) {
                    IconButton(onClick = { keyword = "" }) { Text("⊗", fontSize = 13.sp) }
                }
            },
        )
        // 管理条：显示选中数量，批量删除所选会话。
        if (manage) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(if (selected.isEmpty()) "选择要删除的会话" else "已选 ${selected.size} 个会话",
                    Modifier.weight(1f), color = C.sub, fontSize = 12.sp)
                // Does nothing when nothing is selected. Otherwise it copies the ids to a list
                // before clearing the selection and leaving manage mode.
                androidx.compose.material3.TextButton(onClick = {
                    if (selected.isEmpty()) return@TextButton
                    val ids = selected.toList(); selected = setOf(); manage = false
                    vm.deleteThreads(ids)
                }) { Text("删除", color = C.danger) }
            }
            HorizontalDivider(color = C.line, thickness = 0.6.dp)
        }
        when {
            // Checked before the filtered list, so having no threads at all takes precedence over
            // having no search match.
            s.threads.isEmpty() -> EmptyBox("还没有会话", "互相喜欢之后就能开始聊天。")
            filtered.isEmpty() -> EmptyBox("没找到匹配的会话", "换个关键词试试。")
            else -> LazyColumn {
                // Keying rows by thread id keeps each row's identity stable when polling replaces
                // the list.
                items(filtered, key = { it.id }) { t ->
                    // 长按会话弹出删除确认。
                    Row(Modifier.fillMaxWidth()
                        .combinedClickable(
                            onClick = { if (manage) { selected = if (t.id in selected) selected - t.id else selected + t.id } else onOpen(t.id, t.user.nickname) },
                            onLongClick = { if (!manage) { pendingName = t.user.nickname; pendingDelete = t.id } },
                        )
                        .background(if (manage && t.id in selected) C.brand.copy(alpha = 0.08f) else C.bg)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        if (manage) {
                            // A null onCheckedChange leaves the checkbox display-only, and the row
                            // click does the toggling.
                            androidx.compose.material3.Checkbox(checked = t.id in selected, onCheckedChange = null)
                            Spacer(Modifier.width(8.dp))
                        }
                        Monogram(t.user.nickname, t.user.avatarUrl)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(t.user.nickname, color = C.ink, fontSize = 14.5.sp)
                            // A blank preview is treated as a new match and shows a greeting
                            // prompt in the brand colour.
                            Text(if (t.preview.isBlank()) "新的匹配，打个招呼吧 👋" else t.preview,
                                color = if (t.preview.isBlank()) C.brand else C.sub,
                                fontSize = 12.5.sp, maxLines = 1)
                        }
                        Text(Fmt.chatTime(t.lastAt), color = C.sub, fontSize = 11.sp)
                    }
                    // Dividers are dropped in manage mode, where the selection tint separates the
                    // rows instead.
                    if (!manage) HorizontalDivider(color = C.line, thickness = 0.6.dp)
                }
            }
        }
    }
}
