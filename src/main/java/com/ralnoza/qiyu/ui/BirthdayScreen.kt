/*
 * Shows a scrollable full-screen list of friends with a birthday today, loaded from the server.
 * One fetch on first composition fills a JSON state, and the body picks a loading, empty or list
 * view from it. A failure is kept as a message shown above the content, and the back action goes
 * straight to the header.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnoza.qiyu.model.avatarUrl
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel

import org.json.JSONObject

@Composable
fun BirthdayScreen(vm: AppViewModel, onBack: () -> Unit) {
	// Null means not loaded yet; it stays null after a failed fetch, so the loading line keeps
	// showing under the error message.
	var data by remember { mutableStateOf<JSONObject?>(null) }
	var err by remember { mutableStateOf("") }
	// Keyed on Unit, the fetch runs once each time the screen enters composition, not on every
	// recomposition.
	LaunchedEffect(Unit, block = {
		try {
			data = Http.getJson("/api/birthdays")
		} catch (e: Exception) {
			// An exception with no message falls back to a fixed text, so err is never left empty
			// after a failure.
			err = e.message ?: "加载失败"
		}
	})
	Column(modifier = Modifier.fillMaxSize().background(C.bg)) {
		SubPageHeader("今天生日", onBack)
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.verticalScroll(rememberScrollState())
				.padding(horizontal = 16.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			ErrLine(err)
			val friends = arr(data, "friends")
			// The null check comes first, so a response that has not arrived is never shown as the
			// empty box.
			when {
		data == null -> LoadingLine()
		friends.length() == 0 -> EmptyBox("今天没有互关好友过生日", "有好友填了生日且当天生日时会出现在这里")
		else -> {
			CardBox {
				Text("今天有 ${friends.length()} 位互关好友过生日", color = C.ink, fontSize = 14.sp)
			}
			Spacer(Modifier.height(12.dp))
			for (i in 0 until friends.length()) {
				// Entries that are not JSON objects are skipped rather than drawn as blank cards.
				val f = friends.optJSONObject(i) ?: continue
				CardBox(Modifier.fillMaxWidth().padding(bottom = 10.dp), 14) {
					Row(verticalAlignment = Alignment.CenterVertically) {
						Avatar(avatarUrl(f.optString("avatar")), 48)
						Spacer(Modifier.width(12.dp))
						// The weight gives the nickname the leftover row width, which keeps the
						// pill at the right end.
						Text(text = f.optString("nickname"), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f, fill = true))
						Pill("生日", C.brand, C.brandSoft)
					}
				}
			}
		}
				}
			Spacer(Modifier.height(28.dp))
		}
	}
}
