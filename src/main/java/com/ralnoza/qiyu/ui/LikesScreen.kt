/*
 * Likes page with three lists from vm.loadLikes: who liked me (with like-back and pass), whom I
 * liked, and mutual likes. Tapping a person opens their profile through onOpenUser.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

@Composable
fun LikesScreen(vm: AppViewModel, onBack: () -> Unit, onOpenUser: (Int, String) -> Unit) {
    val s by vm.state.collectAsState()
    var tab by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { vm.loadLikes() }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("我的喜欢", onBack)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("喜欢我的 ${s.likes.size}", "我喜欢的 ${s.likesOut.size}", "互相喜欢 ${s.likesMutual.size}")
                .forEachIndexed { i, label -> Chip(label, selected = tab == i) { tab = i } }
        }
        val list = when (tab) { 0 -> s.likes; 1 -> s.likesOut; else -> s.likesMutual }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            if (list.isEmpty()) EmptyBox(
                when (tab) { 0 -> "还没有人喜欢你"; 1 -> "你还没有喜欢过谁"; else -> "还没有互相喜欢" },
                "去发现页看看新的推荐吧",
            )
            list.forEach { card ->
                val u = card.user
                CardBox(Modifier.fillMaxWidth().padding(bottom = 8.dp), 12) {
                    Row(Modifier.clickable { onOpenUser(u.id, u.nickname) }, verticalAlignment = Alignment.CenterVertically) {
                        Avatar(u.avatarUrl, 42)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(u.nickname, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(listOf(if (u.age > 0) "${u.age} 岁" else "", u.city, if (card.score > 0) "契合度 ${card.score}%" else "")
                                .filter { it.isNotBlank() }.joinToString(" · "), color = C.sub, fontSize = 12.sp)
                        }
                        // Only incoming likes can be answered: like back, or pass.
                        if (tab == 0) {
                            GhostBtn("喜欢") { vm.likeBack(u.id) }
                            Spacer(Modifier.width(6.dp))
                            GhostBtn("跳过") { vm.passLiker(u.id) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
