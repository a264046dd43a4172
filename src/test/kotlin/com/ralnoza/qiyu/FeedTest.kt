/*
 * UI tests of the 广场 feed for user 13800000004: listing posts, liking, commenting, and publishing
 * with an image or a video. openFeed lands on the feed and waits for the user's own newest post.
 * pick() answers the system picker with a file from the cache dir. Checks read posts and uploads
 * from the stub state.
 */
package com.ralnoza.qiyu

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralnoza.qiyu.stubs.png
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FeedTest : AppTestBase() {
    private val me get() = user("13800000004")
    /** The newest post is the user's own (seeded last), shown first. */
    private val own get() = state.posts.last { it.author == me.id }

    private fun openFeed() {
        launch("13800000004")
        tap("广场")
        waitFor(own.text)
    }

    @Test fun postsShown() {
        openFeed()
        state.posts.forEach { waitFor(it.text) }
    }

    @Test fun likeIsStored() {
        openFeed()
        // tap picks the first "♡ 0" node, which belongs to the user's own post because it is shown
        // first. After the like its text becomes ♥ 1.
        tap("♡ 0")
        assertEquals(setOf(me.id), own.likes)
        waitFor("♥ 1")
    }

    @Test fun commentIsStored() {
        openFeed()
        tap("评论 0")
        type("说点什么…", "看起来很好吃")
        tap("发送")
        assertEquals(listOf("看起来很好吃"), own.comments.map { it.text })
    }

    @Test fun publishWithAnImage() {
        openFeed()
        tap("发动态")
        type("用一句话记录今天", "海边的日落")
        // The counter reads 0/3 before the pick and 1/3 once the image is attached.
        tap("图片（0/3）")
        pick("pick.png", png("pick"))
        waitFor("图片（1/3）")
        tap("发布")
        val post = state.posts.last()
        assertEquals("海边的日落", post.text)
        assertEquals(1, post.media.length())
        // The last path segment of the media URL is the key into state.uploads.
        val name = post.media.getJSONObject(0).getString("url").substringAfterLast('/')
        assertTrue(state.uploads.getValue(name).bytes.isNotEmpty())
    }

    /** A video goes through its own picker and upload; the post carries it as video media. */
    @Test fun publishWithAVideo() {
        openFeed()
        tap("发动态")
        type("用一句话记录今天", "海边的浪")
        tap("视频")
        // 2048 bytes, so the stored upload's exact size can be checked below.
        pick("pick.mp4", ByteArray(2048) { it.toByte() })
        waitFor("已添加视频")
        tap("发布")
        val media = state.posts.last().media.getJSONObject(0)
        assertEquals("video", media.getString("type"))
        assertEquals(2048, state.uploads.getValue(media.getString("url").substringAfterLast('/')).bytes.size)
    }

    /** Answers the open picker with a file holding [bytes]. */
    private fun pick(name: String, bytes: ByteArray) = scenario!!.onActivity { a ->
        val file = File(a.cacheDir, name).apply { writeBytes(bytes) }
        // Takes the picker request the activity started and returns RESULT_OK with the file's Uri.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
