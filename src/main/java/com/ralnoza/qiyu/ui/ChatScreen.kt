/*
 * Renders one chat thread and keeps its message list in step from two sources. WebSocket frames
 * queue in an unbounded channel and are inserted one by one in id order. A periodic HTTP poll
 * replaces the whole list whenever it differs. Text goes out over the socket first, with
 * vm.sendMessage as the fallback; picked images are recompressed off the main thread and passed to
 * vm.sendImage. Every successful send bumps sentCount, which restarts the poll so the list
 * refreshes at once, and state remembered with the tid key resets when the thread changes.
 */
package com.ralnoza.qiyu.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.model.Msg
import com.ralnoza.qiyu.model.Profile
import com.ralnoza.qiyu.model.toMsg
import com.ralnoza.qiyu.net.ChatSocket
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.ThreadInfo
import com.ralnoza.qiyu.vm.apiGet
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun ChatScreen(
    vm: AppViewModel,
    tid: Int,
    title: String,
    onBack: () -> Unit,
    onPeerClick: (Int) -> Unit = {},
) {
    val ui by vm.state.collectAsState()
    // Keyed on tid, so a new thread starts empty; both writers keep it sorted by ascending id with
    // unique ids.
    val msgs = remember(tid) { mutableStateListOf<Msg>() }
    val peer = remember(tid) { mutableStateOf<Profile?>(null) }
    val input = remember(tid) { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Falls back to 0 before the profile loads; the poll is keyed on it, so it re-parses once the
    // profile arrives.
    val myId = ui.me?.id ?: 0
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploading = remember(tid) { mutableStateOf(false) }
    // Read as a key of the polling effect, so incrementing it cancels the running loop and starts
    // a fresh one that polls immediately.
    val sentCount = remember(tid) { mutableStateOf(0) }
    val threadInfo = remember(tid) { mutableStateOf<ThreadInfo?>(null) }
    val showGift = remember(tid) { mutableStateOf(false) }
    // 礼物列表：初始为空，进入聊天后拉取
    val giftList = remember(tid) { mutableStateOf<List<GiftItem>>(emptyList()) }
    // 加载皮肤配置
    LaunchedEffect(tid) { vm.apiGet("/api/skins") { SkinStore.load(it) } }
    LaunchedEffect(tid) {
        // Skipped when gifts are already present, and only a non-empty result is stored, so an
        // empty response never wipes the list.
        if (giftList.value.isEmpty()) vm.apiGet("/api/gifts/shop") { o ->
            val parsed = parseGifts(o.optJSONArray("gifts"))
            if (parsed.isNotEmpty()) giftList.value = parsed
        }
    }
    // 举报对象：非 0 时渲染举报页覆盖聊天
    val reportTarget = remember(tid) { mutableStateOf(0) }
    // Returning early drops everything below from composition: the socket's onDispose runs, and
    // the channel, socket and poll are created anew when the report closes, while state remembered
    // above survives.
    if (reportTarget.value > 0) {
        CompatReportRoute(vm, reportTarget.value, title) { reportTarget.value = 0 }
        return
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), ChatScreenUriCallback(scope, uploading, vm, tid, ctx, sentCount))

    // Channel 串行处理收到的帧：解析 → 按 id 插入
    val incoming = remember(tid) { Channel<JSONObject>(Channel.UNLIMITED) }
    // WebSocket 实时接收新消息
    val wsState = remember(tid) { mutableStateOf("CLOSED") }
    val socketRef = remember(tid) { mutableStateOf<ChatSocket?>(null) }
    val reconnectCount = remember(tid) { mutableStateOf(0) }
    DisposableEffect(tid, effect = ChatScreenDisposableEffect(tid, incoming, wsState, reconnectCount, socketRef))
    LaunchedEffect(tid) {
        // Ends when onDispose closes the channel; after that the socket's trySend calls fail and
        // their results are ignored.
        for (o in incoming) {
            val me = vm.state.value.me
            // Frames that fail to parse, have id <= 0 or duplicate a shown id are dropped.
            val m = runCatching { o.toMsg(me?.id ?: 0) }.getOrNull() ?: continue
            if (m.id <= 0 || msgs.any { it.id == m.id }) continue
            // 按 id 有序插入
            val i = msgs.indexOfFirst { it.id > m.id }
            if (i < 0) msgs.add(m) else msgs.add(i, m)
            // The scroll suspends this loop, so frames arriving meanwhile wait in the channel. A
            // scroll cut short by the user's own drag must not end the loop.
            if (msgs.isNotEmpty()) runCatching { listState.animateScrollToItem(msgs.size - 1) }
        }
    }

    // WS 在线时 30s 兜底轮询，离线退 5s
    LaunchedEffect(tid, myId, sentCount.value, reconnectCount.value) {
        while (true) {
            // Failures of the fetch are swallowed so the loop keeps polling on the next delay.
            runCatching {
                val (info, list) = vm.threadMessages(tid, myId)
                if (info != null) {
                    threadInfo.value = info
                    if (info.user != null) peer.value = info.user
                    // 会话详情自带的礼物定义
                    val parsed = parseGifts(info.giftsJson)
                    if (parsed.isNotEmpty()) giftList.value = parsed
                }
                val fresh = list.distinctBy { it.id }
                // Compares every message, so a list parsed before myId loaded (all "theirs") is
                // replaced once the poll restarts with the right id.
                val same = fresh == msgs.toList()
                if (!same) {
                    // 列表有变化时整体替换
                    msgs.clear(); msgs.addAll(fresh)
                    if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1)
                }
            }
            // The delay is chosen after each fetch from the current socket state.
            delay(if (wsState.value == "OPEN") 30_000L else 5_000L)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(C.bg).imePadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().background(C.card).padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { ChatBackIcon() }
            Avatar(peer.value?.avatarUrl ?: "", size = 32)
            Spacer(Modifier.width(9.dp))
            Column(Modifier.weight(1f)) {
                // 名字 + 互相喜欢
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = C.ink)
                    // The badge shows if either the thread details or the peer profile reports a
                    // mutual like.
                    val mutual = threadInfo.value?.mutual == true || peer.value?.mutual == true
                    if (mutual) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "互相喜欢", fontSize = 10.sp, color = C.brand,
                            modifier = Modifier.background(C.brandSoft, RoundedCornerShape(6.dp)).padding(horizontal = 5.dp, vertical = 2.dp),
                        )
                    }
                }
                // 城市·年龄·状态·契合度
                val score = threadInfo.value?.score ?: 0
                val p = peer.value
                // Missing parts are passed as empty strings; age and score appear only when
                // positive, e.g. score 87 shows "契合度 87%".
                MetaRow(p?.city ?: "", if (p != null && p.age > 0) "${p.age}岁" else "", p?.active ?: "", if (score > 0) "契合度 $score%" else "")
            }
            // 举报
            IconButton(onClick = { reportTarget.value = peer.value?.id ?: 0 }) { ChatReportIcon() }
            // 资料入口
            IconButton(onClick = { peer.value?.id?.let(onPeerClick) }) { ChatProfileIcon() }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Stable keys rely on the unique ids both writers maintain.
            items(msgs.size, key = MsgKeyLookup({ it.id }, msgs), contentType = ItemTypeLookup({ it.kind }, msgs)) { i ->
                ChatMessageItem(msgs[i])
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(C.card).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = { showGift.value = true }) { ChatGiftLabel() }
            // Disabled while uploading, and the click is also guarded so a second pick cannot
            // start mid-upload.
            TextButton(onClick = { if (!uploading.value) picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !uploading.value) {
                Text(if (uploading.value) "上传中" else "图片", fontSize = 13.sp, color = C.brand)
            }
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it.take(500) }, // 最多 500 字
                modifier = Modifier.weight(1f),
                placeholder = { ChatInputHint() },
                shape = RoundedCornerShape(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = ChatScreenRowAction(this, vm, tid, input, socketRef, sentCount)) { ChatSendLabel() }
        }
        Spacer(Modifier.height(4.dp))
    }

    if (showGift.value) {
        // The dialog is hidden before the gift request starts; the callback given to sendGift
        // bumps sentCount to refresh the thread.
        GiftDialog(gifts = giftList.value, points = ui.me?.points ?: 0,
            title = "送一份礼物给${peer.value?.nickname ?: title}",
            onPick = { g ->
                showGift.value = false
                vm.sendGift(tid, g.key) { sentCount.value++ }
            },
            onClose = { showGift.value = false })
    }
}
