/*
 * Drives AppModel on a TestScope over an anonymous Backend whose call looks up a lambda in answers
 * by method name, so each test scripts only the calls it cares about. shell sets what shellState
 * returns; null makes it throw EngineError. Time advances only through run, and the system tray is
 * read back through Robolectric's NotificationManager shadow.
 */
package com.cylavik.adcleaner

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.cylavik.adcleaner.ui.*
import kotlinx.coroutines.test.TestScope
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AppModel's flows over a scripted engine (answers by method name, {} otherwise), on virtual time. */
@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val s = TestScope()
    private var shell: String? = "ready"
    private val answers = mutableMapOf<String, () -> Any?>("devices" to { j("""{"list":[{"serial":"s1"}]}""") })
    private val model = AppModel(object : Backend {
        override suspend fun boot() = "1.0"
        // An unlisted method, or an answer that returns null, yields an empty JSONObject.
        override suspend fun call(method: String, vararg args: Any?) = answers[method]?.invoke() ?: JSONObject()
        override suspend fun shellState() = shell ?: throw EngineError("引擎启动中")
    }, s, "brand")
    private fun j(t: String) = JSONObject(t)
    /**
     * advanceTimeBy stops short of tasks due exactly at the new time; runCurrent then runs those,
     * so run(500) includes a poll scheduled at 500 ms.
     */
    private fun run(ms: Long = 0) { s.testScheduler.advanceTimeBy(ms); s.testScheduler.runCurrent() }
    private fun tray() = shadowOf(ApplicationProvider.getApplicationContext<AacApp>().getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    @Test fun refusedStartShowsNoticeAndReturnsToChoose() {
        answers["view.detect"] = { j("""{"steps":["a"]}""") }
        answers["start"] = { j("""{"error":"忙"}""") }
        model.start(); run()
        assertEquals(Screen.Home, model.screen)
        model.oneTap(); run()
        assertEquals(Screen.Choose, model.screen)
        model.startChosen(); run()
        assertEquals(Notice("没法开始", "忙"), model.notice)
        assertEquals(Screen.Choose, model.screen)
    }

    @Test fun runThatStopsRunningGoesHomeAfterThirtyIdlePolls() {
        var polls = 0
        // polls++ == 0 is true on the first call only, so every later poll reports idle.
        answers["view.poll"] = { j("""{"running":${polls++ == 0}}""") } // running only when start() looks
        model.start(); run()
        assertEquals(Screen.Run, model.screen)
        // At 14,900 ms fewer than 30 idle polls have returned; by 15,100 ms the thirtieth, due at
        // 15,000, has run.
        run(14_900) // 30 idle polls, 500 ms apart
        assertEquals(Screen.Run, model.screen)
        run(200)
        assertEquals(Screen.Home, model.screen)
    }

    @Test fun busyUpdatePollsStateUntilIdle() {
        var n = 0
        // The first two calls report busy and the third reports ready; n stays 3 across the
        // remaining 10 seconds, so polling stops once busy is gone.
        answers["update_state"] = { if (++n < 3) j("""{"busy":true,"state":"downloading"}""") else j("""{"state":"ready","source":"github"}""") }
        model.openUpdates(); run()
        assertEquals("downloading", model.update.optString("state"))
        run(10_000)
        assertEquals(3, n)
        assertEquals("ready", model.update.optString("state"))
        assertEquals("github", model.updateSource)
    }

    @Test fun stallNoticeOnlyInBackgroundAndClearedWhenTheRunMoves() {
        var p = """{"running":true,"stalled":1}"""
        answers["view.poll"] = { j(p) }
        // Each run(2100) spans several 500 ms polls, so every change to p is seen before the next
        // assertion.
        model.start(); run(2100)
        assertEquals(emptyList<String>(), tray()) // stalled while visible: no tray notice
        p = """{"running":true}"""; run(2100)
        model.setForeground(false)
        p = """{"running":true,"stalled":1}"""; run(2100)
        assertEquals(listOf("执行好像卡住了"), tray())
        // Polls no longer marked stalled take the notice down.
        p = """{"running":true}"""; run(2100)
        assertEquals(emptyList<String>(), tray())
    }

    // JobsTest covers the visible/background switch; this covers the notice following the step while in background.
    @Test fun setupNoticeFollowsTheStepWhileInBackground() {
        shell = "need_dev"
        // at maps the shell state need_dev to step 0, whose notice title is what the tray should
        // show.
        answers["view.setup_guide"] = { j("""{"steps":[{"notice":{"title":"打开开发者选项","text":"t"}}],"at":{"need_dev":0}}""") }
        model.setForeground(false)
        model.start(); run()
        assertEquals(listOf("打开开发者选项"), tray())
        shell = "ready"; model.refresh(); run()
        assertEquals(Screen.Home, model.screen)
        assertEquals(emptyList<String>(), tray())
        shell = "need_other"; model.refresh(); run() // a state that no step is at
        assertEquals(Screen.Setup("need_other"), model.screen)
        assertEquals(emptyList<String>(), tray())
        shell = null; model.refresh(); run() // a failed state call is ignored, and the next refresh works
        shell = "ready"; model.refresh(); run()
        assertEquals(Screen.Home, model.screen)
    }
}
