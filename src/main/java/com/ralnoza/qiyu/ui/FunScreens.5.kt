/*
 * Shows the gift cabinet: it loads the user's gifts once, lists each one with its state, and opens
 * a dialog for picking a skin to redeem a gift into. The loaded JSON and the error text live in
 * State holders that are handed to loadCabinet both at start and after each redeem. pickFor holds
 * the gift whose dialog is open; null means no dialog.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import org.json.JSONObject

// Gift cabinet screen: loads the user's gifts and lists them with redeem actions.
@Composable
fun CabinetScreen(vm: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as a State object, not only a delegated var, so the holder itself can be passed to
    // loadCabinet.
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    var data by dataState
    val errState = remember { mutableStateOf("") }
    var err by errState
    val pickForState = remember { mutableStateOf<JSONObject?>(null) }
    var pickFor by pickForState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadCabinet(dataState, errState) }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("我的礼物柜", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrLine(err)
            val items = arr(data, "items")
            when {
                // The null check comes first, so a screen that has not loaded yet shows the
                // loading line, never the empty box.
                data == null -> LoadingLine()
                items.length() == 0 -> EmptyBox("礼柜还空着", "收到的礼物会出现在这里，可兑换成装扮")
                else -> for (i in 0 until items.length()) {
                    // Entries that are not JSON objects are skipped.
                    val g = items.optJSONObject(i) ?: continue
                    // A gift with a non-blank redeemed_skin counts as redeemed, and that wins over
                    // any redeem options it still lists.
                    val redeemed = g.optString("redeemed_skin").isNotBlank()
                    val opts = arr(g, "redeem_options")
                    CardBox(Modifier.fillMaxWidth().padding(bottom = 10.dp), 14) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(g.optString("name"), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(4.dp))
                                // The "来自 … · " prefix is added only when from_name is non-blank;
                                // otherwise the line is just the "when" value.
                                InfoLine((if (g.optString("from_name").isNotBlank()) "来自 ${g.optString("from_name")} · " else "") + g.optString("when"))
                            }
                            when {
                                redeemed -> Pill("已兑换", C.sub, C.bg)
                                // Setting pickFor opens the dialog drawn below the column.
                                opts.length() > 0 -> GhostBtn("兑换装扮") { pickFor = g }
                                else -> Pill("纪念", C.sub, C.bg)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            CardBox { InfoLine("同样 9000i 币，买皮肤永久归你；送礼物的价值也一样，只是赠予变成对方的记忆。") }
            Spacer(Modifier.height(28.dp))
        }
    }
    // Copied into a local val so the null check smart-casts; a delegated var cannot be smart-cast.
    val g = pickFor
    if (g != null) {
        val opts = arr(g, "redeem_options")
        // The only button is cancel; redeeming happens by tapping an option row.
        AlertDialog(
            onDismissRequest = { pickFor = null },
            confirmButton = { TextButton(onClick = { pickFor = null }) { Text("取消") } },
            title = { Text("兑换装扮", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    InfoLine("点一下即兑换，这件礼物会换成该装扮")
                    Spacer(Modifier.height(8.dp))
                    for (j in 0 until opts.length()) {
                        val s = opts.optJSONObject(j) ?: continue
                        // The tap starts cabinetScreenRedeem, which runs the request in the
                        // screen's scope; rows stay disabled while busy, so it cannot fire twice.
                        Row(Modifier.fillMaxWidth().clickable(enabled = !busy, onClick = CabinetScreenRedeemCallback(scope, pickForState, g, s, dataState, errState, busyState))
                            .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Options of kind "avatar" get the mask icon; every other kind gets
                            // the palette icon.
                            Text(if (s.optString("kind") == "avatar") "🎭 " else "🎨 ", fontSize = 16.sp)
                            Column(Modifier.weight(1f)) {
                                Text(s.optString("title"), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                InfoLine(s.optString("subtitle"))
                            }
                            Text("兑换", color = C.accent, fontSize = 12.sp)
                        }
                    }
                }
            }
        )
    }
}
