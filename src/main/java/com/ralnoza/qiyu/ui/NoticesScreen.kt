/*
 * Shows the user's notices from the view model's state and lets them mark notices read, one at a
 * time or all at once. NoticesScreen collects vm.state and asks the view model to load notices
 * when it opens. It then draws a header and either an empty placeholder or a lazy list of
 * NoticeItem cards. Each notice's read flag controls its unread dot, its title weight and whether
 * tapping it does anything.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.model.Notice
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

@Composable
fun NoticesScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    // Keyed on Unit, so loading runs once when the screen enters composition, not on every
    // recomposition. The list redraws when the loaded notices arrive in state.
    LaunchedEffect(Unit) { vm.loadNotices() }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader(
            title = "通知中心",
            onBack = onBack,
            right = if (state.noticeUnread > 0) "全部已读" else null,
            onRight = { vm.markAllNoticesRead() },
        )

        if (state.notices.isEmpty()) {
            EmptyBox("暂无通知", "有新的活动与互动会在这里提醒你")
        } else {
            LazyColumn(contentPadding = PaddingValues(16.dp)) {
                // Keying by id keeps each row's identity stable when a notice changes to read. Ids
                // must be unique, because LazyColumn rejects duplicate keys.
                items(state.notices, key = { it.id }) { n ->
                    NoticeItem(n) { if (!n.read) vm.markNoticeRead(n.id) }
                    Spacer(Modifier.size(10.dp))
                }
            }
        }
    }
}

@Composable
private fun NoticeItem(n: Notice, onClick: () -> Unit) {
    CardBox(Modifier.clickable(onClick = onClick), padding = 15) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unread notices get a brand-coloured dot and a small gap before the title.
                    // Read titles start flush.
                    if (!n.read) {
                        Box(Modifier.size(7.dp).background(C.brand, CircleShape))
                        Spacer(Modifier.size(6.dp))
                    }
                    Text(
                        n.title.ifBlank { "通知" },
                        color = C.ink, fontSize = 14.5.sp,
                        fontWeight = if (n.read) FontWeight.Normal else FontWeight.Medium,
                    )
                }
                // A blank body is skipped entirely, so its top padding leaves no empty gap.
                if (n.body.isNotBlank())
                    Text(n.body, modifier = Modifier.padding(top = 6.dp), color = C.sub,
                        fontSize = 12.5.sp, lineHeight = 19.sp)
                Text(n.whenText, modifier = Modifier.padding(top = 8.dp), color = C.sub, fontSize = 11.sp)
            }
        }
    }
}
