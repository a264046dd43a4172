/*
 * Renders the banner's action label inside a row, showing the member-details text when
 * state.isMember is true and the view-benefits text otherwise.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.ui.theme.C

@Composable
internal fun RowScope.MemberBannerContent(
    state: MembershipState
) {
    Text(
        if (state.isMember) "会员详情" else "查看权益",
        color = C.brand,
        fontSize = 12.5.sp,
    )
}
