/*
 * The four bottom tabs drawn inside Root's NavigationBar: 发现 0, 消息 1, 广场 2, 我的 3. The
 * message tab shows the unread chats and notices, the me tab the unread customer-service replies.
 */
package com.ralnoza.qiyu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

@Composable
fun RowScope.BottomNavItems(selected: Int, onSelect: (Int) -> Unit) {
    // The same vm instance Root uses, read here only for the badge counts.
    val vm: AppViewModel = viewModel()
    val s by vm.state.collectAsState()
    listOf(
        Triple("发现", Icons.Outlined.FavoriteBorder, 0),
        Triple("消息", Icons.Outlined.Email, s.unread + s.noticeUnread),
        Triple("广场", Icons.Outlined.Home, 0),
        Triple("我的", Icons.Outlined.Person, s.csUnread),
    ).forEachIndexed { i, (label, icon, count) ->
        NavigationBarItem(
            selected = selected == i,
            onClick = { onSelect(i) },
            icon = {
                BadgedBox(badge = { if (count > 0) Badge { Text(if (count > 99) "99+" else "$count") } }) {
                    Icon(icon, label)
                }
            },
            label = { Text(label, fontSize = 11.sp) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = C.brand, selectedTextColor = C.brand, indicatorColor = C.brandSoft,
                unselectedIconColor = C.sub, unselectedTextColor = C.sub,
            ),
        )
    }
}
