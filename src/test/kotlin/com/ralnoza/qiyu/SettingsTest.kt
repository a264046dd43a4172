/*
 * Visits the settings pages one at a time, signed in as the seeded user on 13800000001 unless a
 * test names another phone. Tests that need data change the server state under its lock before
 * opening the page. Results are checked in the state, the system clipboard or the picker result,
 * and on screen.
 */
package com.ralnoza.qiyu

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ralnoza.qiyu.stubs.png
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : MeTestBase() {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    @Test fun inviteCodeIsCopied() {
        openMe(); settings("邀请好友")
        waitFor(lin.inviteCode)
        tap("复制邀请码")
        // Reads what the app put on the system clipboard; an empty clipboard fails the test at !!.
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(lin.inviteCode, clip.getItemAt(0).text.toString())
        assertTrue(shows("已复制"))
    }

    @Test fun rankShowsTodaysGifts() {
        // The gift is given before launch so that today's ranking already includes it.
        synchronized(state) { state.giveGift(user("13800000004"), lin, "rose") }
        openMe(); settings("今日礼物榜")
        waitFor("10 积分 · 1 件")
        assertTrue(shows("林夕"))
    }

    @Test fun scoreShowsItemsAndOpensTheirPage() {
        openMe(); settings("资料完善度")
        waitFor("85")
        assertTrue(shows("资料较完整"))
        assertTrue(shows("0/15"))
        tap("完成实名认证")
        // Tapping an unfinished item opens that item's own page, here the real-name page in its
        // unverified state.
        waitFor("当前状态：未认证")
    }

    @Test fun avatarUploadedThroughPickerIsSubmitted() {
        val su = user("13800000002")
        openMe("13800000002"); settings("真实头像认证")
        waitFor("重新选择照片")
        tap("重新选择照片")
        // The photo picker is answered by hand. A file is written to the cache, and the activity
        // result the app waits for is delivered with that file's URI.
        val photo = File(ctx.cacheDir, "face.png").apply { writeBytes(png("face")) }
        scenario!!.onActivity { a ->
            val sa = shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        // The upload happens as soon as the photo is picked, before submit is tapped.
        waitState { state.uploads.isNotEmpty() }
        settle()
        tap("提交认证")
        waitState { su.avatarStatus == "pending" }
        // The submitted photo path ends with the key of the only upload, tying it to the picked
        // file.
        assertTrue(su.avatarPhoto.endsWith("/media/u/" + state.uploads.keys.single()))
        waitFor("审核中")
    }

    @Test fun realnameRefusesBadIdThenApplies() {
        openMe(); settings("实名认证")
        waitFor("当前状态：未认证")
        type("真实姓名", "林夕")
        type("身份证号", "12345")
        tap("我已阅读并同意《实名认证说明》")
        tap("提交认证")
        waitFor("身份证号格式不正确")
        assertEquals("none", lin.realStatus)
        // A lower-case trailing x is accepted, and is stored upper-cased.
        type("身份证号", "11010519960412002x")
        tap("提交认证")
        waitFor("当前状态：审核中")
        assertEquals("pending", lin.realStatus)
        assertEquals("11010519960412002X", lin.realIdNo)
    }

    @Test fun birthdaysListMutualFriendBornToday() {
        synchronized(state) {
            val chen = user("13800000004")
            // Gives the user a birth date on today's month and day in another year. The likes both
            // ways make the two mutual before the list is opened.
            chen.birthDate = state.today().withYear(1992).toString()
            state.like(lin, chen); state.like(chen, lin)
        }
        openMe(); settings("今天生日")
        waitFor("陈屿")
        assertTrue(shows("生日"))
    }

    @Test fun deactivateWithReasonSignsOut() {
        // Kept in a local so the checks after deactivation read the same record.
        val me = lin
        openMe(); settings("注销账号")
        type("请简要说明原因（选填）", "找到对象了")
        tap("确认注销账号")
        tap("确认注销")
        waitState { me.deactivated }
        assertEquals("找到对象了", me.deactivateReason)
        waitFor("手机号登录，新号码自动注册")
    }

    @Test fun legalDocumentOpens() {
        openMe(); settings("用户协议与隐私")
        waitFor("隐私政策")
        tap("隐私政策")
        waitFor("我们只收集提供服务所需的信息", substring = true)
        assertTrue(shows("版本 v1.1 · 生效 2024-03-01"))
        up()
        waitFor("用户协议")
    }
}
