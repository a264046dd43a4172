/*
 * Shared Compose building blocks: two button styles, error and info text lines, and null-tolerant
 * JSON lookups. All colours except the error red come from the theme object C. The JSON extensions
 * let callers chain lookups on a possibly null object without explicit null checks.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnoza.qiyu.model.avatarUrl
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-width 44dp button. When disabled the label stays (callers put their own busy text in it),
 * with the container switching to brandSoft.
 */
@Composable
fun PrimaryBtn(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(44.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = C.brand, disabledContainerColor = C.brandSoft)
    ) { Text(text, fontWeight = FontWeight.W600, color = C.inkSoft) }
}

/**
 * Sized to its content at 40dp high. As in PrimaryBtn, the label stays visible when disabled, and
 * only the container changes to C.line.
 */
@Composable
fun GhostBtn(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = enabled,
        modifier = Modifier.height(40.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = C.brandSoft, disabledContainerColor = C.line)
    ) { Text(text, color = C.brand, fontSize = 13.sp) }
}

/**
 * A blank string, empty or whitespace only, renders nothing, so callers can always pass their
 * error text and it takes no space until it holds something.
 */
@Composable
fun ErrLine(text: String) { if (text.isNotBlank()) Text(text, color = Color(0xFFB4453C), fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp)) }

@Composable
fun InfoLine(text: String) { Text(text, color = C.sub, fontSize = 12.sp, lineHeight = 18.sp) }

@Composable
internal fun LoadingLine() = Text("加载中…", color = C.sub, fontSize = 12.sp, modifier = Modifier.padding(vertical = 16.dp))

/**
 * A null receiver, a missing key, or a value that is not an object all yield null.
 */
internal fun JSONObject?.obj(key: String): JSONObject? = this?.optJSONObject(key)
/**
 * Never returns null. A null receiver or a missing key gives a new empty JSONArray, so callers can
 * loop over the result without checks.
 */
fun JSONObject?.arr(key: String): org.json.JSONArray = this?.optJSONArray(key) ?: org.json.JSONArray()

// Maps a five-element name to its trait label; anything else is "平衡型"
fun traitOf(w: String): String = when (w.trim()) { "金" -> "果断型"; "木" -> "生长型"; "水" -> "灵活型"; "火" -> "热情型"; "土" -> "沉稳型"; else -> "平衡型" }

/*
 * Renders a profile screen that fetches the user's bazi record, shows a trait summary and a
 * five-part proportion chart when a detail object exists, and lists recommended matches. One
 * LaunchedEffect makes the requests and writes the results into remembered state, which the Column
 * below reads. The matches request runs only after the first response reports has_bazi. If either
 * request throws, the message goes to ErrLine and the screen renders whatever state was already
 * set.
 */
@Composable
fun BaziScreen(vm: AppViewModel, onBack: () -> Unit) {
    val bz = remember { mutableStateOf<JSONObject?>(null) }
    val matches = remember { mutableStateOf(JSONArray()) }
    val err = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    // Keyed on Unit, so this runs once while the screen stays in composition. The finally block
    // clears loading even on failure. If only the matches call fails, bz is already set, so the
    // profile cards still show, with an empty match list and the error text.
    LaunchedEffect(Unit) {
        try {
            val r = Http.getJson("/api/me/bazi"); bz.value = r
            // Without has_bazi the matches endpoint is never called and matches stays an empty array.
            if (r.optBoolean("has_bazi")) { matches.value = Http.getJson("/api/me/bazi/matches").arr("items") }
        } catch (e: Exception) { err.value = e.message ?: "加载失败" } finally { loading.value = false }
    }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("我的契合档案", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrLine(err.value)
            if (loading.value) { LoadingLine() } else {
                // d is null when the response is missing, has_bazi is false, or the detail lookup
                // yields nothing; each of these cases shows the placeholder card.
                val b = bz.value; val d = if (b != null && b.optBoolean("has_bazi")) b.obj("detail") else null
                if (d == null) {
                    // 尚无八字资料时的提示卡片
                    CardBox { BaziPlate() }
                    Spacer(Modifier.height(20.dp))
                } else {
                    CardBox(pad = 18) {
                        Text("性格画像", fontSize = 13.sp, color = C.sub)
                        Spacer(Modifier.height(10.dp))
                        InfoLine("主导特质：" + traitOf(d.optString("day_master_wx")))
                        Spacer(Modifier.height(6.dp))
                        // has_hour only switches the suffix: " / 时" is appended when it is true,
                        // otherwise a note that the time was not filled.
                        InfoLine("出生信息：年 / 月 / 日" + if (d.optBoolean("has_hour")) " / 时" else "（时间未填）")
                    }
                    // The whole distribution card is skipped when there is no wuxing object, while
                    // the trait card above it still shows.
                    val wx = d.obj("wuxing")
                    if (wx != null) {
                        Spacer(Modifier.height(12.dp))
                        CardBox(pad = 18) {
                            Text("特质分布", fontSize = 13.sp, color = C.sub)
                            Spacer(Modifier.height(10.dp))
                            val order = listOf("木" to "生长", "火" to "热情", "土" to "沉稳", "金" to "果断", "水" to "灵活")
                            // Keys that are missing read as 0.0, so the list always has five
                            // entries, aligned by index with order.
                            val counts = order.map { wx.optDouble(it.first, 0.0) }
                            // A zero sum falls back to 1.0, which avoids a 0/0 NaN, so every bar
                            // shows 0%. For counts 2, 3, 1, 0, 2 the total is 8, and 木 gets 0.25,
                            // shown as 25%.
                            val total = counts.sum().takeIf { it > 0 } ?: 1.0
                            order.forEachIndexed { i, (wxName, trait) ->
                                val v = counts[i] / total
                                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(trait, fontSize = 13.sp, color = C.ink, modifier = Modifier.width(46.dp))
                                    Spacer(Modifier.width(8.dp))
                                    Box(Modifier.weight(1f).height(8.dp).background(C.bg)) {
                                        // The clamp keeps the fill fraction within 0 to 1 when a
                                        // count is negative and the ratio falls outside that
                                        // range.
                                        Box(Modifier.fillMaxHeight().fillMaxWidth(v.toFloat().coerceIn(0f, 1f)).background(C.brand))
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    // toInt truncates, so the shown percentages can add up to less
                                    // than 100; three equal shares of 1/3 each show 33%.
                                    Text("${(v * 100).toInt()}%", fontSize = 12.sp, color = C.sub, modifier = Modifier.width(40.dp))
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    Text("相处搭配推荐", fontSize = 15.sp, color = C.ink, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    // This empty state also covers the cases where the matches call was skipped or
                    // failed.
                    if (matches.value.length() == 0) {
                        EmptyBox("暂时没有搭配对象", "等更多朋友完善资料后会出现推荐")
                    } else {
                        for (i in 0 until matches.value.length()) {
                            // Entries that are not JSON objects are skipped, so the number of
                            // cards can be lower than the array length.
                            val g = matches.value.optJSONObject(i) ?: continue
                            CardBox(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), pad = 14) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Avatar(avatarUrl(g.optString("avatar")), 46)
                                    Spacer(Modifier.width(12.dp))
                                    Column(Modifier.weight(1f)) {
                                        // 名字 + 契合分，下方为年龄、城市、特质和相处备注
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(g.optString("nickname"), fontSize = 15.sp, color = C.ink, fontWeight = FontWeight.SemiBold)
                                            Spacer(Modifier.size(6.dp))
                                            Pill("契合 " + g.optInt("score"), C.brand, C.brandSoft)
                                        }
                                        val topWx = g.optString("top_wx")
                                        MetaRow(
                                            g.optInt("age").takeIf { it > 0 }?.let { "$it 岁" } ?: "",
                                            g.optString("city"),
                                            if (topWx.isNotBlank()) traitOf(topWx) else "",
                                        )
                                        // wx_good picks both the note text here and its color
                                        // below, so the two checks must stay in agreement.
                                        val note = if (g.optBoolean("wx_good")) "性格互补，相处节奏接近，比较省力。" else "节奏不同，多沟通几次会更顺。"
                                        Text(
                                            note,
                                            fontSize = 12.sp,
                                            color = if (g.optBoolean("wx_good")) C.good else C.sub,
                                            modifier = Modifier.padding(top = 4.dp),
                                            lineHeight = 17.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // This bottom spacing exists only in the detail branch; the placeholder branch
                    // uses its own 20dp spacer.
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}

/*
 * Renders a points-based gift shop screen from a single JSON object held in Compose state and
 * loaded once on entry. The object supplies the available points and a gifts array, and each gift
 * row compares its price against those points to pick the button label. Pressing a gift's button
 * does not spend points or send anything; it only sets an on-screen tip explaining how to give
 * gifts.
 */
/** 积分礼物商城。 */
@Composable
fun GiftShopScreen(vm: AppViewModel, onBack: () -> Unit) {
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

/*
 * Reads gift-shop Compose state holders and loads the shop JSON, routing a fetched object into one
 * holder or a failure message into another.
 */
private fun getShopState(state: MutableState<JSONObject>) = state.value
private fun getShopError(state: MutableState<String>) = state.value
private fun getShopKeyword(state: MutableState<String>) = state.value

// Loads the gift shop data; on failure stores the error message (or a default) instead.
internal suspend fun loadGiftShop(shop: MutableState<JSONObject?>, err: MutableState<String>) {
    try {
        val r = Http.getJson("/api/gifts/shop")
        // Reached only if getJson returns without throwing an Exception.
        setShopState(shop, r)
    } catch (e: Exception) { setShopError(err, e.message ?: "加载失败") }
}

private fun setShopState(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }
private fun setShopError(state: MutableState<String>, message: String) { state.value = message }

/*
 * Shows the gift cabinet: it loads the user's gifts once, lists each one with its state, and opens
 * a dialog for picking a skin to redeem a gift into. The loaded JSON and the error text live in
 * State holders that are handed to loadCabinet both at start and after each redeem. pickFor holds
 * the gift whose dialog is open; null means no dialog.
 */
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

/*
 * Reads and writes the cabinet screen's Compose state holders and fetches the gift cabinet over
 * HTTP, sending the JSON result to the data state or an exception's message to the error state.
 */
private fun setCabinetData(state: MutableState<JSONObject?>, json: JSONObject) {
    state.value = json
}

internal fun setCabinetError(state: MutableState<String>, message: String) {
    state.value = message
}

internal fun setCabinetPickFor(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

internal fun setCabinetBusy(state: MutableState<Boolean>, value: Boolean) = writeCabinetFlag(state, value)

private fun readCabinetJson(state: MutableState<JSONObject>): JSONObject = state.value

private fun readCabinetMessage(state: MutableState<String>): String = state.value

private fun readCabinetJsonValue(state: MutableState<JSONObject>): JSONObject = state.value

internal fun readCabinetFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning to state.value makes Compose recompose whatever reads this flag.
 */
internal fun writeCabinetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal suspend fun loadCabinet(
    data: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    // If getJson throws, setCabinetData is never called and the exception goes to the error state
    // instead of the caller.
    try {
        setCabinetData(data, Http.getJson("/api/gifts/cabinet"))
    } catch (exception: Exception) {
        // An exception with no message falls back to the fixed text.
        setCabinetError(error, exception.message ?: "加载失败")
    }
}

/*
 * Renders a lottery screen from JSON held in remembered Compose state: `st` supplies points, daily
 * draws left and cap, pity progress, draw cost and the prize pool. `last` feeds an optional result
 * card, and `records` feeds the recent-draws list. `load` (GET /api/lottery and /api/lottery/records)
 * runs once on first composition and again after the draw button's POST /api/lottery/draw, inside
 * a coroutine, with `busy` covering the wait. Every JSON read falls back to zero or empty, so
 * missing state renders placeholders rather than failing.
 */
@Composable
fun LotteryScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Coroutines launched from the click handler run in this scope, which is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // While this is null, every `st?.` read below falls back to 0 or empty, so the quota lines
    // show 0/0 and the draw button stays disabled.
    var st by remember { mutableStateOf<JSONObject?>(null) }
    var records by remember { mutableStateOf(JSONArray()) }
    var err by remember { mutableStateOf("") }
    // Null hides the result card, because the `last?.let` block below renders nothing.
    var last by remember { mutableStateOf<JSONObject?>(null) }
    // Set before the coroutine starts and cleared after `load` returns; meanwhile it disables the
    // button and swaps its label.
    var busy by remember { mutableStateOf(false) }

    suspend fun load() {
        err = ""
        try {
            // The state is assigned before the records are requested, so a failure on the second
            // call still keeps the new state and the old records.
            st = Http.getJson("/api/lottery")
            records = Http.getJson("/api/lottery/records").arr("records")
        } catch (e: Exception) {
            err = e.message ?: "加载失败"
        }
    }
    // The `Unit` key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(C.Bg)) {
        SubPageHeader("签到与抽奖", onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            ErrLine(err)
            CardBox(pad = 18) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("积分", color = C.Sub, fontSize = 12.sp)
                        Text(
                            (st?.optInt("points") ?: 0).toString(),
                            color = C.Brand, fontSize = 24.sp, fontWeight = FontWeight.Bold
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // For example, left=2 and cap=5 renders "2/5"; pity below reads the same
                        // way against `pity_every`.
                        Text("今日可抽 ${st?.optInt("left") ?: 0}/${st?.optInt("cap") ?: 0}", color = C.Sub, fontSize = 12.sp)
                        Text("保底 ${st?.optInt("pity") ?: 0}/${st?.optInt("pity_every") ?: 0}", color = C.Sub, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
                val how = st?.optString("label").orEmpty()
                // The `?: ""` fallback only matters when `st` is null; in that case both parts are
                // empty and the line is a single space.
                val note = st?.optString("note")
                InfoLine(how + " " + (note ?: ""))
                Spacer(Modifier.height(12.dp))
                PrimaryBtn(
                    if (busy) "抽奖中…" else "抽一次（${st?.optInt("cost") ?: 0} 积分）",
                    enabled = !busy && (st?.optInt("left") ?: 0) > 0
                ) {
                    busy = true
                    // `busy = false` runs only after the draw and `load` return, inside the
                    // launched coroutine. A failed draw skips the reload so its error stays shown.
                    scope.launch {
                        try { last = Http.post("/api/lottery/draw"); load() } catch (e: Exception) { err = e.message ?: "抽奖失败" }
                        busy = false
                    }
                }
            }
            last?.let { b ->
                Spacer(Modifier.height(10.dp))
                CardBox(pad = 16) {
                    Text("抽到：${obj(b, "prize")?.optString("name") ?: "—"}", color = C.Brand, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // The result's `pity` flag adds a badge between the prize name and the balance
                    // line.
                    if (b.optBoolean("pity")) { Spacer(Modifier.height(4.dp)); Pill("保底命中", C.Good, Color(0xFFEAF2EC)) }
                    Spacer(Modifier.height(4.dp))
                    InfoLine("积分余额 ${b.optInt("points")} · 今日还剩 ${b.optInt("left")} 次")
                }
            }
            val prizes = arr(st, "prizes")
            // The whole pool section, heading included, is skipped when the array is empty.
            if (prizes.length() > 0) {
                Spacer(Modifier.height(16.dp))
                Text("奖池", color = C.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                CardBox(pad = 14) {
                    for (i in 0 until prizes.length()) {
                        // Entries that are not objects are skipped with `continue`, so one bad
                        // element does not stop the rest.
                        val p = prizes.optJSONObject(i) ?: continue
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                            Text(p.optString("name"), modifier = Modifier.weight(1f), color = C.Ink, fontSize = 13.sp)
                            // Odds are a fraction scaled to percent: 0.125 becomes "12.5%", and a
                            // missing value shows "0.0%".
                            Text("%.1f%%".format(p.optDouble("odds", 0.0) * 100), color = C.Sub, fontSize = 12.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("最近记录", color = C.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // With no records, a placeholder box replaces the card.
            if (records.length() == 0) EmptyBox("还没有抽奖记录", null)
            else CardBox(pad = 14) {
                for (i in 0 until records.length()) {
                    val r = records.optJSONObject(i) ?: continue
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                        Text(r.optString("name"), modifier = Modifier.weight(1f), color = C.Ink, fontSize = 13.sp)
                        // Pity draws get a badge and a 6dp gap before the time text.
                        if (r.optBoolean("pity")) { Pill("保底", C.Good, Color(0xFFEAF2EC)); Spacer(Modifier.width(6.dp)) }
                        Text(r.optString("when"), color = C.Sub, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/*
 * Shows a daily lottery screen that loads its data once and then displays a fixed prize
 * description, an optional error notice and a list of recent records. The local load function
 * writes the remembered state, and the list reads that state. If a fetch fails, the values already
 * shown stay in place and the exception message is displayed instead.
 */
@Composable private fun LotteryScreen(onBack: () -> Unit) {
    var lotteryData by remember { mutableStateOf(JSONObject()) }
    var mediaRecords by remember { mutableStateOf(JSONArray()) }
    var noticeText by remember { mutableStateOf("") }
    var spinResult by remember { mutableStateOf<JSONObject?>(null) }
    var spinning by remember { mutableStateOf(false) }

    // Loads the lottery info and the recent records; any failure is shown as the notice text.
    suspend fun loadLottery() {
        try {
            // The info is assigned before the records are requested, so a failure on the second
            // call still keeps the new info and the old records.
            lotteryData = Http.getJson("/api/lottery")
            mediaRecords = arr(Http.getJson("/api/lottery/records"), "records")
        } catch (e: Exception) {
            noticeText = e.message ?: "加载失败"
        }
    }

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { loadLottery() }
    FunScaffold("幸运转盘", onBack) { inner ->
        LazyColumn(Modifier.padding(inner).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { ColumnCard { Text("每日 1 次", fontWeight = FontWeight.Bold); Text("免费", color = Brand); Text("奖品：MI 币、PP 币、VIP 卡密/试用、水晶、靓号券") } }
            // An empty notice adds no item at all.
            noticeText.takeIf { it.isNotEmpty() }?.let { message -> item { ColumnCard { Text(message, color = Pink) } } }
            item { ColumnCard { Text("最近记录", fontWeight = FontWeight.Bold) } }
            if (mediaRecords.length() == 0) item { ColumnCard { Text("暂无记录", color = MutedText) } }
            else items((0 until mediaRecords.length()).mapNotNull { mediaRecords.optJSONObject(it) }) { record -> ColumnCard {
                /**
                 * A missing coin_amount reads as 0, so the row shows "+0".
                 */
                Row { Text(record.optString("prize_name", "---"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); Text("+${record.optLong("coin_amount")}", color = Brand) }
                /**
                 * At most the first 19 characters are kept, and a missing field gives an empty
                 * line.
                 */
                Text(record.optString("created_at").take(19), color = MutedText)
            } }
        }
    }
}

/*
 * Shows the day's gift ranking as a Compose screen. RankScreen fetches the ranking JSON once when
 * it enters composition and keeps the result and any error text in remembered state. It renders
 * from that state: a loading line until data arrives, then a card with the current user's received
 * points, item count and day, then one card per ranked entry or an empty notice. onBack is handed
 * to the header.
 */
// ===== 今日礼物榜 =====
@Composable
fun RankScreen(vm: AppViewModel, onBack: () -> Unit) {
    var data by remember { mutableStateOf<JSONObject?>(null) }; var err by remember { mutableStateOf("") }
    // The Unit key runs this request only once per entry into composition, not on every
    // recomposition. A failure stores the exception message, or a fixed fallback when the message
    // is null, and leaves data null.
    LaunchedEffect(Unit) { try { data = Http.getJson("/api/daily/rank") } catch (e: Exception) { err = e.message ?: "加载失败" } }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("今日礼物榜", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrLine(err)
            val list = data.arr("list")
            // A failed request also leaves data null, so the loading line stays shown under the
            // error line.
            if (data == null) LoadingLine() else {
                CardBox(Modifier, 16) {
                    val mine = data.obj("mine")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A missing "mine" object falls back to zeros, giving "0 积分 · 0 件".
                        Column(Modifier.weight(1f)) { Text("我的今日收礼", color = C.sub, fontSize = 13.sp); Spacer(Modifier.height(4.dp)); Text("${mine?.optInt("points") ?: 0} 积分 · ${mine?.optInt("count") ?: 0} 件", color = C.brand, fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
                        Text(data?.optString("day").orEmpty(), color = C.sub, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
                if (list.length() == 0) EmptyBox("今天还没有人收到礼物", "去动态里给喜欢的人送一份吧")
                else for (i in 0 until list.length()) {
                    // Entries that are not objects, or that lack a "user" object, are skipped, so
                    // fewer cards than list.length() can appear.
                    val entry = list.optJSONObject(i) ?: continue
                    val u = entry.obj("user") ?: continue
                    CardBox(Modifier.fillMaxWidth().padding(bottom = 8.dp), 12) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The rank comes from the entry's "rank" field, not the loop index.
                            // Ranks up to 3 use the brand colour, and a missing rank reads as 0,
                            // which also gets it.
                            Text(entry.optInt("rank").toString(), Modifier.width(26.dp), color = if (entry.optInt("rank") <= 3) C.brand else C.sub, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            Avatar(avatarUrl(u.optString("avatar")), size = 40)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(u.optString("nickname"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = C.ink)
                                // Age is passed only when positive; otherwise an empty string goes
                                // in its place beside the city.
                                MetaRow(if (u.optInt("age") > 0) "${u.optInt("age")} 岁" else "", u.optString("city"))
                            }
                            Column(horizontalAlignment = Alignment.End) { Text(entry.optInt("points").toString(), color = C.brand, fontWeight = FontWeight.SemiBold, fontSize = 15.sp); Text("${entry.optInt("count")} 件", color = C.sub, fontSize = 11.sp) }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                CardBox { }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/*
 * Renders the skin centre screen: on first composition it asks load to fill a JSON state, shows a
 * loading line until that state is non-null, then lists the skins array under three fixed slot
 * groups. Each row reads the unlocked and active flags from its JSON object to pick its label and
 * whether it can be tapped. A tap sets a shared busy flag and launches switchSkin in the screen's
 * coroutine scope, handing it the data, error and busy states so its result reaches the UI only
 * through them.
 */
// ════════════════════════════════════════════════════════════════
// 皮肤中心
// ════════════════════════════════════════════════════════════════

@Composable
fun SkinScreen(vm: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet; the body below shows the loading line until it is set.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf("") }
    // Shared by all rows: while it is true every row's canUse is false, so only one switch can be
    // started at a time.
    val busy = remember { mutableStateOf(false) }

    // Keyed on Unit, so load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { skinScreenLoad(data, err) }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("装扮中心", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrLine(err.value)
            val skins = arr(data.value, "skins")
            if (data.value == null) {
                LoadingLine()
            } else {
                // 按 slot 分组展示
                val groups = listOf("bubble" to "聊天气泡", "font" to "聊天字体", "board" to "背景板")
                // Only these three slot values are shown; a skin whose slot matches none of them
                // is never listed.
                for ((slot, label) in groups) {
                    Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = C.ink)
                    Spacer(Modifier.height(8.dp))
                    CardBox(Modifier.fillMaxWidth().padding(bottom = 14.dp), pad = 12) {
                        var any = false
                        // Each group scans the whole array and keeps the entries whose slot equals
                        // its own, so three groups make three passes; entries that are not JSON
                        // objects are skipped.
                        for (i in 0 until skins.length()) {
                            val s = skins.optJSONObject(i) ?: continue
                            if (s.optString("slot") != slot) continue
                            any = true
                            val unlocked = s.optBoolean("unlocked")
                            val active = s.optBoolean("active")
                            // For example, unlocked true, active false and busy false give a
                            // tappable row; the active skin, a locked one, or any row while a
                            // switch is running is disabled.
                            val canUse = unlocked && !active && !busy.value
                            // Remembered per scope, slot and skin object so the lambda stays the
                            // same across recompositions; busy is set before the launch so every
                            // row is disabled at once.
                            val use = remember(scope, slot, s) {
                                {
                                    busy.value = true
                                    scope.launch {
                                        switchSkin(slot, s, data, err, busy)
                                    }
                                    Unit
                                }
                            }
                            Row(
                                Modifier.fillMaxWidth().clickable(enabled = canUse) {
                                    use()
                                }.padding(vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(s.optString("name"), fontSize = 14.sp, color = if (unlocked) C.ink else C.sub)
                                        if (active) {
                                            Spacer(Modifier.size(6.dp))
                                            Pill("使用中", C.brand, C.brandSoft)
                                        }
                                    }
                                    Text(s.optString("desc"), fontSize = 12.sp, color = C.sub)
                                }
                                when {
                                    !unlocked -> Text("未解锁", fontSize = 12.sp, color = C.sub)
                                    active -> {}
                                    else -> Text("切换", fontSize = 13.sp, color = C.brand)
                                }
                            }
                            if (any) HorizontalDivider(color = C.line, thickness = 0.6.dp)
                        }
                        // Shown when no entry matched this slot, including when the array is
                        // empty.
                        if (!any) InfoLine("暂无该类型装扮")
                    }
                }
                CardBox {
                    Text("装扮解锁后可随时切换", fontSize = 12.sp, color = C.sub)
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/*
 * Wraps Compose MutableState reads and writes for a skin screen and loads the skin list over HTTP.
 * The skins, error text and loading flag each live in a separate state that the caller owns and
 * passes in.
 */
private fun skinScreenSkins(state: MutableState<JSONObject>): JSONObject {
    return state.value
}

private fun skinScreenError(state: MutableState<String>): String {
    return state.value
}

private fun skinScreenLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun skinScreenSetBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun skinScreenSetSkins(state: MutableState<JSONObject?>, value: JSONObject) {
    state.value = value
}

internal fun skinScreenSetError(state: MutableState<String>, value: String) {
    state.value = value
}

// Fetches the skin list; on failure stores the exception message, or a default text when it has none.
internal suspend fun skinScreenLoad(skins: MutableState<JSONObject?>, error: MutableState<String>) {
    try {
        // The error state is touched only in the catch, so a successful load leaves any earlier
        // error text as it was.
        skinScreenSetSkins(skins, Http.getJson("/api/skins"))
    } catch (e: Exception) {
        skinScreenSetError(error, e.message ?: "\u52a0\u8f7d\u5931\u8d25")
    }
}

// Applies a skin through the same request as SkinSlotContent, records it in SkinStore and reloads
// the list; busy is cleared whatever the outcome.
internal suspend fun switchSkin(slot: String, skin: JSONObject, data: MutableState<JSONObject?>, err: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        Http.post("/api/skins/apply", JSONObject().put(slot, skin.optString("key")))
        SkinStore.set(slot, skin.optString("key"))
        skinScreenLoad(data, err)
    } catch (e: Exception) {
        skinScreenSetError(err, e.message ?: "切换失败")
    }
    skinScreenSetBusy(busy, false)
}

/*
 * Shows the user's block list and lets them lift a block. On entry a LaunchedEffect fetches
 * /api/blocks once (loadBlocks) into the data state, and the list redraws from that JSON. Tapping
 * an entry's button stores the entry in confirm, which opens the dialog. Confirming deletes
 * /api/blocks/{id} (blocksDelete), then fetches /api/blocks again. A failure in either request
 * only sets err, which is shown above the list.
 */
// Blacklist screen: lists the blocked users, each with an unblock button behind a confirmation dialog.
@Composable
fun BlocksScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The dialog's click handler is not a suspend context, so the unblock request runs in this
    // scope; the scope is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    val data by dataState
    val errState = remember { mutableStateOf("") }
    val err by errState
    var confirm by remember { mutableStateOf<JSONObject?>(null) }

    // If the request fails, data stays null, so the loading line keeps showing beside the error
    // text.
    suspend fun load() = loadBlocks(dataState, errState)
    // With the Unit key this runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        SubPageHeader("黑名单", onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            ErrLine(err)
            val blocks = arr(data, "blocks")
            // A null value means nothing has loaded yet. This is checked before emptiness, so an
            // empty array shows EmptyBox rather than the spinner.
            if (data == null) LoadingLine()
            else if (blocks.length() == 0) {
                EmptyBox("黑名单是空的", "在对方资料页或聊天里可以拉黑")
            } else {
                for (i in 0 until blocks.length()) {
                    // Entries that are not objects, or that lack a user object, are skipped
                    // without notice.
                    val b = blocks.optJSONObject(i) ?: continue
                    val u = obj(b, "user") ?: continue
                    CardBox(Modifier.fillMaxWidth().padding(bottom = 8.dp), 12) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Avatar(avatarUrl(u.optString("avatar")), 42)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(u.optString("nickname"), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                if (b.optString("reason").isNotBlank())
                                    Text("原因：" + b.optString("reason"), color = C.sub, fontSize = 12.sp)
                            }
                            // The whole entry is kept, so the dialog can read its id later.
                            GhostBtn("解除") { confirm = b }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            CardBox { Text("拉黑后，双方互相不可见、不可发消息；该用户的互动与曝光也会被过滤。", color = C.sub, fontSize = 12.sp) }
            Spacer(Modifier.height(28.dp))
        }
    }

    confirm?.let { b ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    val id = b.optInt("id")
                    confirm = null
                    // The list is refetched rather than edited locally. If the delete
                    // throws, the refetch is skipped and the old list stays.
                    scope.launch { blocksDelete(id, dataState, errState) }
                }) { Text("解除") }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("取消") } },
            title = { Text("解除拉黑？") },
            text = { Text("解除后对方可重新发起好友或聊天。事后的新拉黑关系不会被自动恢复。") },
        )
    }
}

/*
 * Loads the blocks endpoint into Compose state holders, with small helpers that read back the
 * current detail and error values.
 */
private fun blocksDetailState(state: MutableState<JSONObject>): JSONObject = state.value

private fun blocksErrorState(state: MutableState<String>): String = state.value

private fun blocksDetailCurrent(state: MutableState<JSONObject>): JSONObject = state.value

// Fetches /api/blocks into detail; on failure stores the error message (or a default) in error.
internal suspend fun loadBlocks(detail: MutableState<JSONObject?>, error: MutableState<String>) {
    try {
        // A successful fetch clears a message left by an earlier failure.
        detail.value = Http.getJson("/api/blocks")
        error.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "加载失败"
    }
}

internal fun setBlocksError(err: MutableState<String>, msg: String) {
    err.value = msg
}
