/*
 * Drives MainActivity under Robolectric with the Compose rule. It first waits for the model to
 * leave the Boot screen, then sets model.sheet directly to each sheet and checks a text that the
 * sheet shows, clicking where a button should change model state. Time moves only through tick, so
 * every change is followed by one before anything is asserted.
 */
package com.cylavik.adcleaner

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cylavik.adcleaner.ui.Notice
import com.cylavik.adcleaner.ui.Screen
import com.cylavik.adcleaner.ui.Sheet
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sheets and the notice dialog as the running app shows them, and the model members their buttons reach. */
@RunWith(RobolectricTestRunner::class)
class UiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each round idles the main looper for 100 ms and advances the Compose clock by the same
     * amount, keeping the two in step.
     */
    private fun tick(n: Int = 10) = repeat(n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); rule.mainClock.advanceTimeBy(100)
    }

    @Test fun sheetsOpenAndNoticeCloses() {
        val model = (rule.activity.application as AacApp).model
        val end = System.currentTimeMillis() + 60_000
        // Waits up to 60 s of real time for boot. The sleep gives work off the main thread time to
        // progress between ticks.
        while (model.screen == Screen.Boot && System.currentTimeMillis() < end) { tick(1); Thread.sleep(50) }
        model.sheet = Sheet.More; tick()
        rule.onNodeWithText("还原改动").performClick(); tick()
        // Clicking the More sheet's restore entry switched the sheet to Restore.
        assertEquals(Sheet.Restore, model.sheet)
        rule.onNodeWithText("全部还原").performClick(); tick()
        // No phone yet: the restore answers without reaching the engine.
        rule.onNodeWithText("还没连上这台手机，先完成首页的设置。").assertExists()
        model.sheet = Sheet.Update; tick()
        rule.onNodeWithText("重新检查").assertExists()
        model.log.add("第一行日志"); model.sheet = Sheet.Log; tick()
        rule.onNodeWithText("第一行日志").assertExists()
        model.sheet = Sheet.Feedback("bug", "诊断内容"); tick()
        rule.onNodeWithText("附带诊断信息").assertExists()
        model.sheet = Sheet.Report(JSONObject().put("log", "报告里的日志")); tick()
        // substring is needed because the log text sits among other text in the report sheet.
        rule.onNodeWithText("报告里的日志", substring = true).assertExists()
        model.sheet = null
        var confirmed = false
        model.notice = Notice("标题", "正文", confirm = "知道了", onConfirm = { confirmed = true }, dismiss = "关闭"); tick()
        rule.onNodeWithText("关闭").assertExists()
        // Confirming runs onConfirm and clears model.notice.
        rule.onNodeWithText("知道了").performClick(); tick()
        assertEquals(true, confirmed)
        assertNull(model.notice)
    }
}
