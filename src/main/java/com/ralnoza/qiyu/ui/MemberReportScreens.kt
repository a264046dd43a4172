/*
 * Loads membership status and a compatibility report as JSON over HTTP and renders both as Compose
 * screens. Two AppViewModel extensions launch the requests on viewModelScope, show a toast on
 * failure and always hand the parsed result, or null, to a callback; the screens store that result
 * in remembered state. CompatReportScreen keeps the last good payload and chooses between a
 * loading box, an error box and ReportBody. ReportBody shows a header, the "overall" dimension
 * first, the remaining dimensions as open or locked cards, then a paywall or a member note.
 * CompatReportRoute switches between the report and the member page with one local flag.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

// 取日期部分（前 10 位）
fun fmtDay(raw: String): String {
  if (raw.isBlank()) return ""
  // Only length is checked, so any string of at least 10 characters gives its first 10; a
  // 7-character string comes back unchanged.
  return if (raw.length >= 10) raw.substring(0, 10) else raw
}

// 取“日期 时:分”，跳过第 11 位的分隔符
fun fmtMinute(raw: String): String {
  if (raw.isBlank()) return ""
  // Needs at least 16 characters: for a 19-character timestamp the result is characters 0–9, a
  // space, then characters 11–15. A 12-character string is returned whole, with its separator
  // intact.
  return if (raw.length >= 16) raw.substring(0, 10) + " " + raw.substring(11, 16) else raw
}

/**
 * Calls onDone exactly once, with null when the request throws or returns nothing parsable. The
 * callback runs inside the viewModelScope coroutine, on the main dispatcher, so callers can assign
 * Compose state in it directly.
 */
fun AppViewModel.membershipState(onDone: (MembershipState?) -> Unit) {
  viewModelScope.launch {
    val res = runCatching { Http.getJson("/api/membership/me") }
    res.exceptionOrNull()?.let { toast(it.message ?: "会员状态加载失败，请稍后重试") }
    onDone(res.getOrNull()?.let { MembershipState.parse(it) })
  }
}

/**
 * Same shape as membershipState but passes the raw JSONObject through, so each screen reads its
 * own fields; a failed request toasts and yields null.
 */
private fun AppViewModel.loadReport(path: String, onDone: (JSONObject?) -> Unit) {
  viewModelScope.launch {
    val res = runCatching { Http.getJson(path) }
    res.exceptionOrNull()?.let { toast(it.message ?: "报告加载失败，请稍后重试") }
    onDone(res.getOrNull())
  }
}

/**
 * A one-line status card: the title, pill, subtitle and button label all switch on isMember. A
 * member with a blank summary sees a fixed fallback phrase instead.
 */
@Composable
fun MemberBanner(state: MembershipState, onOpen: () -> Unit) {
  CardBox(pad = 14) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(if (state.isMember) "Qiyu 会员" else "会员权益", fontSize = 14.sp,
            fontWeight = FontWeight.Medium, color = C.ink)
          Spacer(Modifier.width(6.dp))
          if (state.isMember) Pill("已开通") else Pill("未开通", C.sub, C.line)
        }
        Text(
          if (state.isMember) state.summary.ifBlank { "会员生效中" } else "解锁完整 6 维契合度报告与相处建议",
          fontSize = 12.sp, color = C.sub, modifier = Modifier.padding(top = 4.dp)
        )
      }
      TextButton(onClick = onOpen) {
        MemberBannerContent(state)
      }
    }
  }
}

@Composable
private fun BenefitRow(t: String, d: String) {
  Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp)) {
    Text(t, fontSize = 13.5.sp, color = C.ink)
    Text(d, fontSize = 11.5.sp, color = C.sub, lineHeight = 17.sp, modifier = Modifier.padding(top = 4.dp))
  }
}

@Composable
fun MemberCenterScreen(vm: AppViewModel, onBack: () -> Unit, onOpenCs: () -> Unit = {}) {
  // Null both before the load and after a failed load; the loading flag is what tells these two
  // cases apart.
  var state by remember { mutableStateOf<MembershipState?>(null) }
  var loading by remember { mutableStateOf(true) }
  // Keyed on Unit, so the request runs once each time the screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { 
    vm.membershipState { state = it; loading = false } 
  }
  Column(Modifier.fillMaxSize().background(C.bg)) {
    SubPageHeader("会员权益", onBack)
    Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    ) {
      Spacer(Modifier.height(14.dp))
      // 当前状态
      CardBox(pad = 18) {
        Text("当前状态", fontSize = 12.sp, color = C.sub)
        val m = state
        Text(
          text = when {
            loading -> "正在读取会员状态…"
            m != null && m.isMember -> "已开通 · ${m.planText}"
            else -> "尚未开通会员"
          },
          fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = C.ink,
          modifier = Modifier.padding(top = 6.dp)
        )
        if (m != null && m.isMember) {
          Text(m.summary.ifBlank { "会员生效中" }, fontSize = 12.5.sp, color = C.sub,
            modifier = Modifier.padding(top = 6.dp))
        } else if (!loading) {
          Text("开通后可查看对方完整的 6 维契合度分析与相处建议。", fontSize = 12.5.sp,
            color = C.sub, modifier = Modifier.padding(top = 6.dp))
        }
      }
      Spacer(Modifier.height(14.dp))
      // 权益清单
      CardBox(pad = 0) {
        // A divider goes before every row except index 0, so four rows get three dividers.
        listOf(
          "完整契合度结构" to "查看全部 6 维契合度分析，而非仅概览",
          "维度逐项解读" to "每个维度的详细说明与相处建议",
          "刷新与重建报告" to "会员可在有效期内刷新重建你的报告",
          "协会线下陪伴" to "会员身份关联协会，可参与线下活动陪伴",
        ).forEachIndexed { i, (t, d) ->
          if (i > 0) HairlineDivider()
          BenefitRow(t, d)
        }
      }
      Spacer(Modifier.height(14.dp))
      // 开通方式
      CardBox(pad = 18) {
        Text("如何开通", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = C.ink)
        Text(
          "当前版本会员由官方统一开通，本页不提供在线支付，也不承诺未列出的权益。" +
            "如需开通或续费，可联系在线客服办理。",
          fontSize = 12.5.sp, color = C.sub, lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp)
        )
        Button(
          onClick = onOpenCs,
          modifier = Modifier.padding(top = 10.dp).fillMaxWidth().height(44.dp),
          shape = RoundedCornerShape(13.dp),
          colors = ButtonDefaults.buttonColors(containerColor = C.brand),
        ) { Text("联系客服咨询", fontSize = 14.sp, color = Color.White) }
      }
      Spacer(Modifier.height(12.dp))
      Text("契合度报告基于双方资料与互动记录生成，仅作为相处方式的参考，不构成任何预测性结论。",
        fontSize = 11.sp, color = C.sub, lineHeight = 17.sp)
      Spacer(Modifier.height(28.dp))
    }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompatReportScreen(
  vm: AppViewModel,
  uid: Int,
  name: String,
  onBack: () -> Unit,
  onOpenMember: () -> Unit = {},
) {
  // Holds the last successful response and is never cleared, so a failed refresh keeps the old
  // report on screen.
  var payload by remember { mutableStateOf<JSONObject?>(null) }
  var loading by remember { mutableStateOf(true) }
  var refreshing by remember { mutableStateOf(false) }
  var failed by remember { mutableStateOf(false) }

  // A refresh sets refreshing, which drives the pull indicator, and appends refresh=1 to the
  // query. A plain load sets loading instead. Both flags are cleared when the callback returns,
  // whatever the outcome.
  fun fetch(refresh: Boolean) {
    if (refresh) refreshing = true else loading = true
    failed = false
    val rq = if (refresh) "?refresh=1" else ""
    vm.loadReport("/api/users/$uid/compat-report$rq") { obj ->
      if (obj != null) payload = obj else failed = (payload == null)
      loading = false
      refreshing = false
    }
  }

  LaunchedEffect(uid) { fetch(false) }

  val r = payload
  // False until a payload arrives and whenever is_member is absent, so the header action stays
  // hidden during the first load.
  val isMember = r?.optBoolean("is_member") == true
  val title = if (name.isBlank()) "契合度报告" else "$name · 契合度报告"

  Column(Modifier.fillMaxSize().background(C.bg)) {
    SubPageHeader(
      title, onBack,
      actionLabel = if (isMember) "重建" else null,
      onAction = if (isMember) ({ fetch(true) }) else null,
    )
    // Pulling forwards isMember as the refresh flag. A non-member's pull is a plain reload without
    // refresh=1; only a member's pull asks for a rebuild.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = { fetch(isMember) }, modifier = Modifier.weight(1f)) {
      Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
      ) {
        Spacer(Modifier.height(14.dp))
        // Order matters: the first-load message needs both loading and no payload. During a later
        // refresh r is non-null, so the existing body stays on screen under the indicator.
        when {
          loading && r == null -> EmptyBox("正在生成契合度报告…", "首次生成需要几秒，请稍等")
          r == null -> {
            EmptyBox("报告暂时没读到", if (failed) "下拉可重试" else "稍后再试")
            if (failed) Button(
              onClick = { fetch(false) },
              modifier = Modifier.fillMaxWidth().height(44.dp),
              shape = RoundedCornerShape(13.dp),
              colors = ButtonDefaults.buttonColors(containerColor = C.brand),
            ) { Text("重试", fontSize = 14.sp, color = Color.White) }
          }
          else -> ReportBody(r, onOpenMember)
        }
        Spacer(Modifier.height(28.dp))
      }
    }
  }
}

@Composable
private fun ReportBody(r: JSONObject, onOpenMember: () -> Unit) {
  // Every field is read with opt* calls, so a missing key gives false, null or an empty string
  // rather than throwing.
  val locked = r.optBoolean("locked")
  val isMember = r.optBoolean("is_member")
  val target = r.optJSONObject("target")
  val generatedAt = fmtMinute(r.optString("generated_at"))
  val expireAt = fmtMinute(r.optString("expire_at"))
  val cached = r.optBoolean("cached")

  // 锁定态走 preview，已解锁走 report；两者都可能备 dimensions。
  val body = if (locked) r.optJSONObject("preview") else r.optJSONObject("report")
  val dims = body?.optJSONArray("dimensions") ?: JSONArray()
  // 维度统计：锁定态优先取 preview.total_count，回退 dimension_count；解锁态以实际数组为准。
  val totalDims: Int
  val unlockedDims: Int
  if (locked) {
    val pv = r.optJSONObject("preview")
    // takeIf discards a zero total_count. For example, total_count 0 with dimension_count 6 gives
    // a total of 6.
    totalDims = (pv?.optInt("total_count")?.takeIf { it > 0 } ?: r.optInt("dimension_count"))
    // optInt returns 0 for a missing key, so a preview without unlocked_count shows 0 unlocked.
    unlockedDims = pv?.optInt("unlocked_count") ?: 0
  } else {
    // When the report is unlocked, every dimension counts as unlocked. For example,
    // dimension_count 0 with a 5-element array gives 5 for both counts.
    val n = r.optInt("dimension_count").takeIf { it > 0 } ?: dims.length()
    totalDims = n
    unlockedDims = n
  }

  // 头部
  CardBox(pad = 18) {
    Text(target?.optString("nickname")?.ifBlank { null } ?: "对方",
      fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = C.ink)
    // Missing or zero age and missing city become empty strings, and MetaRow receives them as they
    // are.
    MetaRow(*arrayOf(
      target?.optInt("age")?.takeIf { it > 0 }?.let { "$it 岁" } ?: "",
      target?.optString("city") ?: "",
      "契合度报告 v2",
    ))
    if (generatedAt.isNotBlank()) {
      Text("生成时间 $generatedAt" + if (cached) " · 24 小时内复用缓存" else "",
        fontSize = 11.sp, color = C.sub, modifier = Modifier.padding(top = 8.dp))
    }
  }
  Spacer(Modifier.height(12.dp))

  // 综合总分（overall），固定首张
  val overall = findDim(dims, "overall")
  if (overall != null) {
    OverallCard(overall)
    Spacer(Modifier.height(12.dp))
  }

  // 其余维度：解锁显示 text，锁定显示摘要占位 + 锁文案
  val others = (0 until dims.length()).mapNotNull { dims.optJSONObject(it) }
    .filter { it.optString("key") != "overall" }
  // Each dimension's own locked flag chooses its card, separately from the report-level flag. A
  // spacer goes only between cards, not after the last one.
  others.forEachIndexed { idx, d ->
    if (d.optBoolean("locked")) LockedDimCard(d) else DimCard(d)
    if (idx != others.lastIndex) Spacer(Modifier.height(10.dp))
  }

  // A locked report always gets the paywall. An unlocked report gets the rebuild note only for
  // members; an unlocked non-member sees neither.
  if (locked) {
    Spacer(Modifier.height(14.dp))
    PaywallCard(r.optJSONObject("paywall"), unlockedDims, totalDims, onOpenMember)
  } else if (isMember) {
    Spacer(Modifier.height(12.dp))
    Text(
      "会员可在本页下拉刷新重建报告" +
        if (expireAt.isNotBlank()) "，本次缓存有效期至 $expireAt。" else "。",
      fontSize = 11.sp, color = C.sub, lineHeight = 17.sp
    )
  }
  Spacer(Modifier.height(10.dp))
  Text("报告基于双方资料与互动记录生成，仅作为相处方式的参考，不构成任何预测性结论。",
    fontSize = 11.sp, color = C.sub, lineHeight = 17.sp)
}

/**
 * Shows the rounded score large beside an optional level pill, then the bar and the explanation
 * text. The text is rendered even when empty.
 */
@Composable
private fun OverallCard(d: JSONObject) {
  val score = scoreOf(d)
  CardBox(pad = 18) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f)) {
        Text("综合契合度", fontSize = 13.sp, color = C.sub)
        Text(score, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, color = C.brand,
          modifier = Modifier.padding(top = 2.dp))
      }
      val lvl = d.optString("level")
      if (lvl.isNotBlank()) Pill(lvl)
    }
    ScoreTrack(d)
    Text(d.optString("text"), fontSize = 12.5.sp, color = C.ink,
      lineHeight = 19.sp, modifier = Modifier.padding(top = 10.dp))
  }
}

/**
 * Name and score share one row with an optional level pill; the explanation is left out entirely
 * when blank, so no top padding appears.
 */
@Composable
private fun DimCard(d: JSONObject) {
  val score = scoreOf(d)
  val level = d.optString("level")
  CardBox(pad = 16) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(d.optString("name"), fontSize = 14.sp, fontWeight = FontWeight.Medium,
        color = C.ink, modifier = Modifier.weight(1f))
      Text(score, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = C.brand)
      if (level.isNotBlank()) { Spacer(Modifier.width(6.dp)); Pill(level) }
    }
    ScoreTrack(d)
    val txt = d.optString("text")
    if (txt.isNotBlank())
      Text(txt, fontSize = 12.5.sp, color = C.sub, lineHeight = 19.sp,
        modifier = Modifier.padding(top = 8.dp))
  }
}

/**
 * Skips the score and the bar. Two grey bars at 92% and 60% width stand in for the hidden text,
 * followed by the server text or a fixed prompt.
 */
@Composable
private fun LockedDimCard(d: JSONObject) {
  Column(
    Modifier.fillMaxWidth()
      .background(C.line.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
      .padding(16.dp)
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(d.optString("name"), fontSize = 14.sp, fontWeight = FontWeight.Medium,
        color = C.sub, modifier = Modifier.weight(1f))
      Text("已锁定", fontSize = 11.sp, color = C.sub)
    }
    // 占位摘要条：用灰色条示意此处有内容
    Spacer(Modifier.height(10.dp))
    repeat(2) { i ->
      Spacer(Modifier.fillMaxWidth(if (i == 0) 0.92f else 0.6f).height(9.dp)
        .background(Color(0xFFE2DAD2), RoundedCornerShape(5.dp)))
      Spacer(Modifier.height(6.dp))
    }
    Text(d.optString("text").ifBlank { "开通会员后可查看该维度分析" },
      fontSize = 11.5.sp, color = C.sub,
      modifier = Modifier.padding(top = 4.dp))
  }
}

/**
 * Title and description fall back to fixed text when missing or blank, because ifBlank turns an
 * empty string into null for the elvis. For example, unlocked 2 and total 6 print "2 / 6".
 */
@Composable
private fun PaywallCard(paywall: JSONObject?, unlocked: Int, total: Int, onOpenMember: () -> Unit) {
  CardBox(pad = 18) {
    Text(paywall?.optString("title")?.ifBlank { null } ?: "开通会员解锁完整契合度报告",
      fontSize = 15.sp, fontWeight = FontWeight.Medium, color = C.ink)
    Text(paywall?.optString("desc")?.ifBlank { null } ?: "会员可查看全部 6 维契合度分析与相处建议",
      fontSize = 12.5.sp, color = C.sub, lineHeight = 19.sp,
      modifier = Modifier.padding(top = 6.dp))
    if (total > 0) {
      Text("当前已解锁 $unlocked / $total 维", fontSize = 11.5.sp, color = C.brand,
        modifier = Modifier.padding(top = 8.dp))
    }
    Button(
      onClick = onOpenMember,
      modifier = Modifier.padding(top = 10.dp).fillMaxWidth().height(44.dp),
      shape = RoundedCornerShape(13.dp),
      colors = ButtonDefaults.buttonColors(containerColor = C.brand),
    ) { Text("开通会员", fontSize = 14.sp, color = Color.White) }
    Text("本页不提供在线支付，开通请联系在线客服。", fontSize = 11.sp, color = C.sub,
      modifier = Modifier.padding(top = 8.dp))
  }
}

/**
 * Draws nothing when score is absent or not numeric, thanks to the NaN default. A score of 73
 * fills 0.73 of the width; 120 is clamped to full and a negative score to empty.
 */
@Composable
private fun ScoreTrack(d: JSONObject) {
  val sc = d.optDouble("score", Double.NaN)
  if (sc.isNaN()) return
  val frac = (sc / 100.0).coerceIn(0.0, 1.0).toFloat()
  Box(Modifier.padding(top = 10.dp).fillMaxWidth().height(6.dp)
    .background(C.brandSoft, RoundedCornerShape(4.dp))) {
    Box(Modifier.fillMaxWidth(frac).height(6.dp)
      .background(C.brand, RoundedCornerShape(4.dp)))
  }
}

/**
 * Returns the first entry whose key matches and skips array elements that are not objects; null if
 * none match.
 */
private fun findDim(arr: JSONArray, key: String): JSONObject? {
  for (i in 0 until arr.length()) {
    val o = arr.optJSONObject(i) ?: continue
    if (o.optString("key") == key) return o
  }
  return null
}

/**
 * An explicit JSON null and a non-numeric value both give the dash. 86.4 becomes "86%" and 72.5
 * becomes "73%", because roundToInt rounds halves up.
 */
private fun scoreOf(d: JSONObject): String {
  if (d.isNull("score")) return "—"
  val sc = d.optDouble("score", Double.NaN)
  return if (sc.isNaN()) "—" else "${sc.roundToInt()}%"
}

/**
 * Swapping branches removes the inactive screen from composition, which discards its remembered
 * state; returning therefore restarts CompatReportScreen's LaunchedEffect. The customer-service
 * button on the member page opens CsScreen, whose back returns to the member page.
 */
@Composable
fun CompatReportRoute(vm: AppViewModel, targetUserId: Int, name: String, onClose: () -> Unit) {
  // 报告页 ↔ 会员页用本地 state 切换；从会员页返回后报告页重新拉取。
  var showMember by remember { mutableStateOf(false) }
  var showCs by remember { mutableStateOf(false) }
  if (showCs) {
    CsScreen(vm) { showCs = false }
  } else if (showMember) {
    MemberCenterScreen(vm, onBack = { showMember = false }, onOpenCs = { showCs = true })
  } else {
    CompatReportScreen(vm, targetUserId, name, onBack = onClose, onOpenMember = { showMember = true })
  }
}
