package com.ralnoza.qiyu.vm

import com.ralnoza.qiyu.model.ChatThread
import com.ralnoza.qiyu.model.DiscoverCard
import com.ralnoza.qiyu.model.MatchPrefs
import com.ralnoza.qiyu.model.Notice
import com.ralnoza.qiyu.model.Post
import com.ralnoza.qiyu.model.Profile
import com.ralnoza.qiyu.model.TodayTheme

/** 全局 UI 状态快照。 */
data class UiState(
    val boot: Boot = Boot.LOADING,
    val me: Profile? = null,
    val today: TodayTheme? = null,
    val posts: List<Post> = emptyList(),
    val discover: List<DiscoverCard> = emptyList(),
    val likesLeft: Int = 0,
    val threads: List<ChatThread> = emptyList(),
    val unread: Int = 0,
    val noticeUnread: Int = 0,
    val notices: List<Notice> = emptyList(),
    val likes: List<DiscoverCard> = emptyList(),
    val likesOut: List<DiscoverCard> = emptyList(),
    val likesMutual: List<DiscoverCard> = emptyList(),
    val csUnread: Int = 0,
    val prefs: MatchPrefs? = null,
    val toast: String? = null,
    val busy: Boolean = false,
    val chatsLeft: Int = -1,
    // 新手引导状态，默认 done
    val onboarding: String = "done",
    val showMatchRef: Boolean = true,
    val matchRefs: List<DiscoverCard> = emptyList(),
)
