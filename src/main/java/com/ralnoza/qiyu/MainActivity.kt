/*
 * Entry activity: initializes the Http helper with the application context, enables edge-to-edge
 * drawing, then shows the App composable as its content.
 */
package com.ralnoza.qiyu

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralnoza.qiyu.net.Http
import com.ralnoza.qiyu.ui.ChatScreen
import com.ralnoza.qiyu.ui.ChatSettingsScreen
import com.ralnoza.qiyu.ui.ChatsScreen
import com.ralnoza.qiyu.ui.DiscoverScreen
import com.ralnoza.qiyu.ui.FeedScreen
import com.ralnoza.qiyu.ui.LoginScreen
import com.ralnoza.qiyu.ui.MeScreen
import com.ralnoza.qiyu.ui.OnboardingFlow
import com.ralnoza.qiyu.ui.UserProfileScreen
import com.ralnoza.qiyu.ui.theme.C
import com.ralnoza.qiyu.vm.AppViewModel
import com.ralnoza.qiyu.vm.Boot
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs before setContent, so Http is initialized before App is composed.
    Http.init(applicationContext)
    enableEdgeToEdge()
    setContent {
      App()
    }
  }
}

/*
 * Picks the whole app screen from the AppViewModel state and a few local navigation values. The
 * boot state chooses between a loading spinner, the login screen and the signed-in UI. Once ready,
 * an unfinished onboarding step takes over the screen first. After that, an open chat's settings,
 * an open chat thread or an open user profile cover the tabbed scaffold, in that order. The
 * navigation values live in remember, so they only last while Root stays in the composition.
 */
@Composable
fun Root() {
    // viewModel() returns the instance scoped to the current owner, so every screen below is
    // handed this same vm.
    val vm: AppViewModel = viewModel()
    val st by vm.state.collectAsState()
    val ctx = LocalContext.current

    var tab by remember { mutableIntStateOf(0) }
    // Holds the open chat as (thread id, display name); null means no chat is open.
    var openThread by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var openUser by remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Holds (thread id, ocid, name) and is only read while openThread is also set.
    var chatSettings by remember { mutableStateOf<Triple<Int, Int, String>?>(null) }
    var onboardingDone by remember { mutableStateOf(false) }

    // The Unit key runs bootstrap once, when Root enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.bootstrap() }
    // Keyed on the toast text, so a new value cancels the pending delay and restarts the effect.
    // clearToast therefore runs 1800 ms after the latest toast, and repeating the same text
    // without a change in between shows nothing.
    LaunchedEffect(st.toast) {
        st.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); delay(1800); vm.clearToast() }
    }

    when (st.boot) {
        Boot.LOADING -> {
            Column(Modifier.fillMaxSize().background(C.bg), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                CircularProgressIndicator(color = C.brand, strokeWidth = 2.dp)
                Text("Qiyu", color = C.sub, fontSize = 13.sp, modifier = Modifier.padding(top = 14.dp))
            }
        }
        Boot.LOGGED_OUT -> LoginScreen(vm)
        Boot.READY -> {
            // 新用户引导优先
            val step = st.me?.onboarding.orEmpty()
            // A step of "" or "done" skips onboarding, while any other value shows the flow. The
            // local onboardingDone flag hides the flow at once, before loadMe brings back a fresh
            // step.
            if (!onboardingDone && step.isNotBlank() && step != "done") {
                OnboardingFlow(vm, step, onDone = { onboardingDone = true; vm.loadMe() })
                // Returning from Root here skips all the screens below for this composition.
                return
            }
            val th = openThread
            val cs = chatSettings
            val u = openUser
            // Priority is chat settings, then chat, then profile, then tabs. This is why opening a
            // user from settings clears both thread and settings: otherwise the profile would stay
            // hidden behind the chat.
            if (th != null && cs != null) {
                // 聊天配置页
                ChatSettingsScreen(vm, th.first, cs.second, cs.third, "",
                    onBack = { chatSettings = null },
                    onOpenUser = { id, nick -> chatSettings = null; openThread = null; openUser = id to nick })
            } else if (th != null) {
                ChatScreen(vm, th.first, th.second,
                    onBack = { openThread = null },
                    onPeerClick = { ocid -> chatSettings = Triple(th.first, ocid, th.second) })
            } else if (u != null) {
                UserProfileScreen(vm, u.first, u.second, onBack = { openUser = null })
            } else {
                Scaffold(
                    bottomBar = {
                        NavigationBar(containerColor = C.card, tonalElevation = 0.dp) {
                            BottomNavItems(tab) { tab = it }
                        }
                    },
                    containerColor = C.bg,
                ) { pad ->
                    Box(Modifier.fillMaxSize().padding(pad)) {
                        // Tab 0 is Discover, 1 Chats and 2 Feed; any other index, such as the 3
                        // set by onOpenMe, shows MeScreen.
                        when (tab) {
                            0 -> DiscoverScreen(vm,
                                onOpenUser = { id, nick -> openUser = id to nick },
                                onOpenChats = { tab = 1 },
                                onOpenMe = { tab = 3 })
                            // Back from the chat list returns to the Discover tab.
                            1 -> ChatsScreen(vm,
                                onOpen = { cid, name -> openThread = cid to name },
                                onMeet = { tab = 0 })
                            2 -> FeedScreen(vm, onOpenUser = { id, nick -> openUser = id to nick })
                            else -> MeScreen(vm)
                        }
                    }
                }
            }
        }
    }
}
