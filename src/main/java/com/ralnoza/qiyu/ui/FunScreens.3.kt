/*
 * Renders a points-based gift shop screen from a single JSON object held in Compose state and
 * loaded once on entry. The object supplies the available points and a gifts array, and each gift
 * row compares its price against those points to pick the button label. Pressing a gift's button
 * does not spend points or send anything; it only sets an on-screen tip explaining how to give
 * gifts.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import org.json.JSONObject

/** 积分礼物商城。 */
@Composable
fun GiftShopScreen(vm: AppViewModel, onBack: () -> Unit) {
    rememberCoroutineScope()
    // The MutableState holders themselves are handed to loadGiftShop, so it can assign the shop
    // data and error text; the by-delegates below only read them.
    val shopState = remember { mutableStateOf<JSONObject?>(null) }
    val errState = remember { mutableStateOf("") }
    val shop by shopState
    val err by errState
    // The tip lives only in this composition and is cleared when the screen leaves it.
    var tip by remember { mutableStateOf("") }

    // The Unit key makes the load run once per entry into composition; recompositions do not
    // refetch.
    LaunchedEffect(Unit) { loadGiftShop(shopState, errState) }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("积分礼物", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // 积分说明卡
            CardBox(padding = 18) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("可用积分", color = C.ink3, fontSize = 12.sp)
                        Spacer(Modifier.height(4.dp))
                        // Until data arrives shop is null, so the balance shows 0.
                        Text("${shop?.optInt("points") ?: 0}", color = C.brand,
                            fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    }
                    Box(Modifier.size(44.dp).background(Brush.radialGradient(listOf(C.brandSoft, C.bg)), CircleShape), contentAlignment = Alignment.Center) {
                        Text("💎", fontSize = 22.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("收到的礼物会按价格累加成积分（生日礼物积分翻倍）。你也可以用积分换取运营准备的礼物，送给喜欢的人~",
                    color = C.ink2, fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            ErrLine(err)
            if (tip.isNotBlank()) InfoLine(tip)

            Spacer(Modifier.height(6.dp))
            val gifts = arr(shop, "gifts")
            if (gifts.length() == 0) {
                EmptyBox("礼物还在准备", "稍后再来看看")
            } else {
                for (i in 0 until gifts.length()) {
                    // Entries that are not JSON objects are skipped without a card.
                    val g = gifts.optJSONObject(i) ?: continue
                    // optInt yields 0 for a missing or non-numeric price, which any balance can
                    // afford.
                    val price = g.optInt("price")
                    // Read per gift but identical for every row; a null shop counts as 0 points.
                    val myPoints = shop?.optInt("points") ?: 0
                    CardBox(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), padding = 14) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(g.optString("name"), color = C.ink,
                                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    // optBoolean defaults to false, so the birthday pill appears
                                    // only when the flag is present and true.
                                    if (g.optBoolean("birthday")) { Spacer(Modifier.size(6.dp)); Pill("生日", C.brand, C.brandSoft) }
                                }
                                Spacer(Modifier.height(4.dp))
                                InfoLine("$price 积分 · 送给喜欢的人会收进对方礼柜")
                            }
                            // With 120 points, a price of 150 makes this false and the label reads
                            // 积分不足, while a price of 120 passes because the check is inclusive.
                            val canAfford = myPoints >= price
                            GhostBtn(if (canAfford) "兑换" else "积分不足", canAfford) {
                                // The click only sets the tip, which then shows under the error
                                // line; no points are deducted here.
                                tip = "在聊天页或动态里把礼物送给对方，送出后会进入对方礼柜"
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Static rules text; the point accrual it describes is not computed on this screen.
            CardBox { Text("积分规则：每收到一份礼物，按 CNY 价格 1:1 累加（生日 ×2）。积分仅用于在本平台兑换礼物。", color = C.ink3, fontSize = 12.sp) }
            Spacer(Modifier.height(28.dp))
        }
    }
}
