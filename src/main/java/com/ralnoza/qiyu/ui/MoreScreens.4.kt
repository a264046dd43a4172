/*
 * Renders a legal-documents page whose content switches on one piece of state: either a document
 * list fetched once when the screen enters composition, or a single opened document. Tapping a
 * list row launches loadLegalDoc in the screen's coroutine scope, with callbacks that store the
 * loaded document or an error message. The header title and back action follow the same state, so
 * clearing the opened document returns to the list without leaving the screen.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

// Legal documents: shows the list of documents, or the selected document's text.
@Composable
fun LegalScreen(vm: AppViewModel, onBack: () -> Unit) {
    // This scope is tied to the composable, so loads started from row clicks are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf(JSONArray()) }
    var doc by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf("") }
    // Because it is keyed on Unit, the fetch runs once per entry into composition, not on every
    // recomposition. A failure keeps the empty list and stores the exception message, or a
    // fallback text when the message is null.
    LaunchedEffect(Unit) {
        try {
            list = Http.getJson("/api/legal/list").arr("docs")
        } catch (e: Exception) {
            err = e.message ?: "加载失败"
        }
    }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        // While a document is open, back returns to the list.
        SubPageHeader(if (doc == null) "用户协议与隐私" else doc?.optString("title") ?: "", if (doc != null) { { doc = null } } else onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrLine(err)
            // The value is copied into a local val so the null check can smart-cast; the delegated
            // var doc cannot be smart-cast.
            val shown = doc
            if (shown == null) {
                // An empty list shows the loading text, so a failed or empty fetch leaves that
                // text in place beside the error line.
                if (list.length() == 0) Text("加载中…", Modifier.padding(vertical = 16.dp), color = C.sub, fontSize = 12.sp)
                else CardBox(padding = 0) {
                    for (i in 0 until list.length()) {
                        val d = list.optJSONObject(i) ?: continue
                        val key = d.optString("key")
                        Row(Modifier.fillMaxWidth().clickable {
                            // Any previous error is cleared before the new load, so a stale
                            // message does not linger.
                            err = ""
                            scope.launch { loadLegalDoc(key, { doc = it }, { err = it }) }
                        }.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(d.optString("title"), Modifier.weight(1f), color = C.ink, fontSize = 14.sp)
                            Text("v${d.optString("version")}", color = C.sub, fontSize = 11.sp)
                        }
                        // Dividers go only between rows: with three documents, one follows row 0
                        // and one follows row 1, but none follows row 2.
                        if (i < list.length() - 1) HorizontalDivider(thickness = 0.6.dp, color = C.line)
                    }
                }
            } else CardBox(padding = 16) {
                Text(shown.optString("title"), color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                InfoLine("版本 v${shown.optString("version")} · 生效 ${shown.optString("effective")}")
                Spacer(Modifier.height(12.dp))
                Text(shown.optString("body"), color = C.ink, fontSize = 13.sp, lineHeight = 21.sp)
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
