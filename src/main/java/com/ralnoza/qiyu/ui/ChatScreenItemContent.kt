/*
 * Draws one chat list row from the message at index i and picks a layout by its kind. System and
 * tip messages become a small centered caption on a soft brand background. Image messages show a
 * fixed-size picture, and every other kind becomes a text bubble. Image and text rows align to the
 * end when mine is true and to the start otherwise. Bubble colors come from the skin functions and
 * the font from SkinStore, so they follow whatever those return while the row is composed.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.model.Msg
import com.ralnoza.qiyu.ui.theme.C

/** One message row of ChatScreen's list; the row body is ChatScreenItemContent below. */
@Composable
fun LazyItemScope.ChatMessageItem(m: Msg) = ChatScreenItemContent(listOf(m))(this, 0)

/** 聊天列表 items 的单行内容 */
private class ChatScreenItemContent(private val items: List<Msg>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must lie within items, because items[i] throws for an index out of range.
        val m = items[i]
        // Any kind other than system, tip or image, including one not listed here, falls through
        // to the text bubble branch.
        when (m.kind) {
            "system", "tip" ->
                Box(
                    Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        m.body,
                        color = C.sub,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                        modifier =
                            Modifier
                                .background(C.brandSoft, RoundedCornerShape(8.dp))
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                    )
                }
            "image" ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The picture always gets a fixed 190 dp square, and m.body is passed to
                    // NetImage as its source.
                    NetImage(m.body, Modifier.size(190.dp))
                }
            else ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only bubbles from others get the 0.8 dp stroke. For mine, then adds an empty
                    // Modifier, so the chain keeps the same order. The border sits after the
                    // background and before the padding, so it follows the bubble's outer edge
                    // while the text stays 13 dp by 10 dp inside it.
                    Text(
                        m.body,
                        color = if (m.mine) skinBubbleTextMine() else skinBubbleTextTheirs(),
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                        fontFamily = SkinStore.fontFamily,
                        modifier =
                            Modifier
                                .background(
                                    if (m.mine) skinBubbleFillMine() else skinBubbleFillTheirs(),
                                    RoundedCornerShape(14.dp),
                                ).then(
                                    if (m.mine) Modifier else Modifier.border(0.8.dp, skinBubbleStrokeTheirs(), RoundedCornerShape(14.dp)),
                                ).padding(horizontal = 13.dp, vertical = 10.dp),
                    )
                }
        }
    }
}
