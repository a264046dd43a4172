/*
 * Shows a full-screen, centered fallback page with a headline, two hint lines and one button that
 * hands control back to the caller.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C

@Composable
fun NotFoundScreen(onBackHome: () -> Unit) {
    // fillMaxSize with Arrangement.Center keeps the block vertically centered on any screen
    // height, while the 32 dp side padding keeps wrapped text off the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("页面走丢了", color = C.Ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(10.dp))
        Text("没有找到这个页面", color = C.Sub, fontSize = 13.5.sp)
        // Only 4 dp here, against 10 dp above and 22 dp below, so the two hint lines read as one
        // group.
        Spacer(modifier = Modifier.height(4.dp))
        Text("链接可能已经失效，回首页继续逛逛。", color = C.Sub, fontSize = 12.5.sp)
        Spacer(modifier = Modifier.height(22.dp))
        Button(
            onClick = onBackHome,
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = C.Brand)
        ) {
            // The label color is set explicitly because the container color is overridden.
            Text("回首页", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
