/*
 * Settings list: one row for each page of the me tab that has no entry of its own there. Every row
 * passes its page key to onOpen, which MeScreen stores as its `sub`.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

/**
 * Each row calls onOpen with a fixed string key, and the header's back action goes to onBack.
 */
@Composable
fun SettingsScreen(vm: AppViewModel, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // The header sits in the outer column above the scrolling one, so it stays in place while the
    // rows scroll.
    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("设置", onBack)
        // verticalScroll comes before padding, so the 16dp side padding lies inside the scrolled
        // content.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // The rows fall into three CardBox groups separated by 14dp spacers. HairlineDivider
            // goes only between rows, so a card with n rows has n-1 dividers.
            CardBox(Modifier, 0) {
                LinkRow("资料完善度", null) { onOpen("score") }
                HairlineDivider()
                LinkRow("真实头像认证", null) { onOpen("avatar") }
                HairlineDivider()
                LinkRow("实名认证", null) { onOpen("realname") }
            }
            Spacer(Modifier.height(14.dp))
            CardBox(Modifier, 0) {
                LinkRow("我的喜欢", null) { onOpen("likes") }
                HairlineDivider()
                // This row is handed onOpen itself rather than a lambda with a fixed key, so the
                // key it opens is decided inside NoticesLinkRow.
                NoticesLinkRow(onOpen)
                HairlineDivider()
                LinkRow("装扮中心", null) { onOpen("skins") }
                HairlineDivider()
                LinkRow("积分礼物", null) { onOpen("gifts") }
                HairlineDivider()
                LinkRow("今日礼物榜", null) { onOpen("rank") }
                HairlineDivider()
                LinkRow("今天生日", null) { onOpen("birthdays") }
                HairlineDivider()
                LinkRow("邀请好友", null) { onOpen("invite") }
            }
            Spacer(Modifier.height(14.dp))
            CardBox(Modifier, 0) {
                LinkRow("客服与反馈", null) { onOpen("feedback") }
                HairlineDivider()
                LinkRow("用户协议与隐私", null) { onOpen("legal") }
                HairlineDivider()
                // This is the only row that gives LinkRow a non-null second argument.
                LinkRow("注销账号", "不可恢复") { onOpen("deactivate") }
            }
            // The taller 24dp spacer ends the scroll content below the last card.
            Spacer(Modifier.height(24.dp))
        }
    }
}
