/*
 * Builds a profile header as a column-scoped composable from one Profile: an avatar row with
 * nickname, age, city and an edit button, then the bio, a divider and a row of three stats. Its
 * only side effect is writing "edit" into subState when the button is tapped; what happens next
 * depends on whoever reads that state.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.model.Profile
import com.ralnoza.qiyu.ui.theme.C

@Composable
internal fun ColumnScope.ProfileHeader(
    me: Profile,
    subState: MutableState<String>,
) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(me.avatarUrl, 64)
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives this column all the width left over after the avatar and the button,
            // which keeps the button at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    me.nickname.ifBlank { "未设置昵称" },
                    color = C.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Age counts only when it is above zero, and the city is appended after a dot only
                // when it is non-blank: age 25 with city "Xi'an" gives "25 岁 · Xi'an", while age 0
                // with a blank city gives just "资料待完善".
                Text(
                    (if (me.age > 0) "${me.age} 岁" else "资料待完善") + (me.city.takeIf { it.isNotBlank() }?.let { " · $it" }
                        ?: ""),
                    color = C.sub,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            TextButton(onClick = { subState.value = "edit" }) { Text("编辑", color = C.brand) }
        }
        // A blank bio shows a prompt in the secondary color instead of the bio text.
        Text(
            if (me.bio.isBlank()) "还没写介绍，补一句会更容易被搭话。" else me.bio,
            color = if (me.bio.isBlank()) C.sub else C.ink,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
        HorizontalDivider(
            Modifier.padding(vertical = 14.dp),
            thickness = 0.6.dp,
            color = C.line
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatItem(me.points.toString(), "积分")
            StatItem(me.streak.toString(), "连续签到")
            // Completeness checks only the bio and the city, so a profile with no age or nickname
            // can still show 已完善.
            StatItem(if (me.bio.isNotBlank() && me.city.isNotBlank()) "已完善" else "待完善", "资料完整")
        }
}
