/*
 * Runs the app's jobs end to end under Robolectric. MainActivity is built through its lifecycle,
 * and AppModel is driven through the same methods its buttons call. The phone is the Adbd test
 * daemon on loopback plus a directory of files (props, packages, settings, channels, disabled,
 * display/0/ui.xml) that tests edit and read back. home, choose and done chain the common path:
 * pair, launch and reach Home, then oneTap to Choose, then startChosen to Done. Time passes only
 * inside waitFor.
 */
package com.cylavik.adcleaner

import android.app.Activity
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cylavik.adcleaner.ui.NewVersion
import com.cylavik.adcleaner.ui.Outcome
import com.cylavik.adcleaner.ui.RunProgress
import com.cylavik.adcleaner.ui.Screen
import com.cylavik.adcleaner.ui.Selection
import com.cylavik.adcleaner.ui.Sheet
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.phone.Adbd

/**
 * The app's jobs end to end: AacApp and MainActivity as Android starts them, AppModel driven as its buttons drive
 * it, the engine stand-in over PythonBackend, and the phone stand-in (adbd on loopback, its scripts over aac.phone).
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * These are getters, so every read goes through the current test's application rather than one
     * captured at construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AacApp>()
    private val model get() = app.model
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The aac.phone system property must be set; otherwise !! throws when the class is
     * constructed.
     */
    private val phone = File(System.getProperty("aac.phone")!!)
    private var adbd: Adbd? = null

    /**
     * Removing the whole directory before each test means no earlier test's edits carry over.
     */
    @Before fun freshPhone() { phone.deleteRecursively() }

    // Static state outlives the test: let a late connect attempt finish and the link drop before the next one.
    @After fun unplug() {
        adbd?.close()
        // An empty block on AdbShell's class monitor returns only once no other thread holds it.
        synchronized(AdbShell::class.java) {}
        waitFor { !AdbShell.ready() }
    }

    /**
     * Polls cond for up to 30 seconds of wall time. Each pass runs 100 ms of main-looper work and
     * then sleeps 20 ms for other threads. A timeout reports the screen, notice and update state.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out on ${model.screen}, ${model.notice}, update ${model.update}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Paired with a fresh adbd stand-in, the app started and at Home. */
    private fun home() {
        // Pairing happens before launch, so the app starts with a paired phone.
        adbd = Adbd.start().also { assertTrue(AdbShell.pair(it.code, 5000)) }
        launch()
        waitFor { model.screen == Screen.Home }
    }

    private fun choose(): Selection {
        home()
        model.oneTap()
        waitFor { model.screen == Screen.Choose }
        // selection is expected to be set once Choose shows; !! throws otherwise.
        return model.selection!!
    }

    private fun done(): RunProgress {
        model.startChosen()
        waitFor { model.screen is Screen.Done }
        return (model.screen as Screen.Done).run
    }

    /**
     * Returns null when no notification with that id is posted.
     */
    private fun title(id: Int) = nm.getNotification(id)?.extras?.getString("android.title")

    @Test fun startsAtSetupGuideWithoutPairedPhone() {
        launch()
        waitFor { model.screen != Screen.Boot }
        // With nothing paired, the shell state is need_dev, the first step of the guide.
        assertEquals(Screen.Setup("need_dev"), model.screen)
        assertEquals("1.0", model.version)
        assertEquals(listOf("about", "dev", "pair"), model.setup.steps.map { it.key })
        assertEquals(0, model.setup.at["need_dev"])
    }

    @Test fun setupStepNoticeOnlyWhileInBackground() {
        val c = launch()
        waitFor { model.screen is Screen.Setup }
        assertNull(nm.getNotification(2))
        // pause then stop sends the app to the background, which posts the step notice with id 2;
        // starting again removes it.
        c.pause().stop()
        assertEquals("还差一步：打开开发者选项", title(2))
        c.start()
        assertNull(nm.getNotification(2))
    }

    @Test fun pairsByCodeTypedIntoTheNotification() {
        val activity = launch().get()
        waitFor { model.screen is Screen.Setup }
        val d = Adbd.start().also { adbd = it }
        activity.startPairing() // asks for screen capture; refused, it posts the pairing notice
        // Answering the pending screen-capture request with RESULT_CANCELED takes the refused
        // path.
        shadowOf(activity).apply { receiveResult(peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null) }
        fun reply(code: String): String? {
            val action = nm.getNotification(Pairing.ID).actions.single()
            val fill = Intent()
            // The typed code goes in under the RemoteInput key "code", and the filled intent is
            // sent through the action's PendingIntent.
            RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence("code", code) })
            action.actionIntent.send(app, 0, fill)
            shadowOf(Looper.getMainLooper()).idle()
            // Waits past the interim "正在配对…" title to the final one.
            waitFor { title(Pairing.ID) != "正在配对…" }
            return title(Pairing.ID)
        }
        // One past the daemon's code, wrapped to six digits, so pairing must fail.
        assertEquals("配对失败", reply("%06d".format((d.code.toInt() + 1) % 1_000_000)))
        assertEquals("配对成功", reply(d.code))
        waitFor { model.screen == Screen.Home }
        assertTrue(AdbShell.ready())
        assertEquals("aac0001", model.device?.serial)
    }

    @Test fun oneTapDetectsAndScansToChoose() {
        val s = choose()
        assertEquals("Xiaomi 2311DRK48C", s.detection.name)
        assertEquals(listOf("关闭个性化广告", "关闭桌面信息流", "关闭安装推荐"), s.detection.steps)
        assertEquals(listOf("com.miui.systemAdSolution", "com.miui.analytics"), s.detection.ads.map { it.pkg })
        assertEquals(listOf("快应用服务框架"), s.detection.quickapps)
        assertEquals(4, s.channelCount)
        assertEquals(2, s.channelSelected) // 促销活动, 应用推荐
        // 3 detected steps, 2 selected channels and 2 ad packages give 7.
        assertEquals(3 + 2 + 2, s.count)
        assertEquals("", s.detection.manualUrl)
        File(phone, "props").apply { writeText(readText().replace("Xiaomi", "OPPO")) } // no recipe of its own
        model.restartScan()
        // restartScan works in the background, so wait until the new name shows.
        waitFor { model.selection?.detection?.name?.startsWith("OPPO") == true }
        val d = model.selection!!.detection
        assertTrue(d.ref)
        assertEquals("ColorOS" to "https://example.com/aac/manual/coloros", d.manualName to d.manualUrl)
        model.openUrl(d.manualUrl) // the manual row's click
        // openUrl starts an activity whose data is the manual's URL.
        waitFor { shadowOf(app).nextStartedActivity?.dataString == d.manualUrl }
    }

    @Test fun runPausesThenStops() {
        choose().apply { setAllChannels(true); quickapp = true }
        model.startChosen()
        waitFor { model.screen == Screen.Run }
        model.togglePause()
        waitFor { model.progress.paused }
        // The pause took effect before the last step, since idx is still below total.
        assertTrue(model.progress.idx < model.progress.total)
        // Starting the run started KeepAliveService; stopping it below stops the same service.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        model.stopRun()
        waitFor { model.screen is Screen.Done }
        val run = (model.screen as Screen.Done).run
        assertEquals(Outcome.Stopped, run.outcome)
        assertTrue(run.results.last().stopped)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test fun doneRetriesTurnsDevOffChecksUiAndCopiesDiagnostics() {
        choose()
        val packages = File(phone, "packages")
        val all = packages.readText()
        packages.writeText(all.replace("com.miui.analytics\n", "")) // its disable step fails
        // A hierarchy with no nodes produces the empty-tree recovery text asserted below.
        val ui = File(phone, "display/0/ui.xml").apply { parentFile.mkdirs(); writeText("<hierarchy rotation=\"0\"/>") }
        val run = done()
        assertEquals(Outcome.Failed, run.outcome)
        assertEquals(1, run.retry)
        assertEquals("读不到屏幕内容：界面树是空的", run.recovery) // the Done page's 排查读屏连接 section
        model.checkUi()
        waitFor { model.notice?.title == "读屏连接未就绪" }
        val clip = app.getSystemService(ClipboardManager::class.java)!!
        model.notice!!.onConfirm!!() // 复制诊断
        waitFor { clip.hasPrimaryClip() }
        val diag = clip.primaryClip!!.getItemAt(0).text.toString()
        // Diagnostics start with the version and model and show the serial masked; the full serial
        // aac0001 must not appear.
        assertTrue(diag, diag.startsWith("版本 1.0\n手机 Xiaomi 2311DRK48C *****01\n") && "aac0001" !in diag)
        // One node in the tree and the package list restored, so the retry succeeds and clears
        // recovery.
        ui.writeText(ui.readText().replace("/>", "><node index=\"0\" /></hierarchy>"))
        packages.writeText(all)
        model.retry()
        waitFor { (model.screen as? Screen.Done)?.run?.outcome == Outcome.Ok }
        assertEquals("", (model.screen as Screen.Done).run.recovery)
        model.devOff()
        waitFor { model.notice?.title == "已关闭" }
        val settings = File(phone, "settings").readLines()
        // devOff sets both developer options and wireless debugging to 0 in the phone's settings
        // file.
        assertTrue(settings.containsAll(listOf("global/development_settings_enabled=0", "global/adb_wifi_enabled=0")))
        model.checkUi()
        waitFor { model.notice?.title == "读屏连接正常" }
        assertEquals("屏幕 1080x2400，读到 1 个界面元素。", model.notice?.text)
    }

    @Test fun restoreUndoesWhatTheRunChanged() {
        choose()
        // Each file's lines are sorted, so only content counts, not order.
        fun state() = listOf("settings", "channels", "disabled").map { File(phone, it).readLines().sorted() }
        val before = state()
        assertEquals(Outcome.Ok, done().outcome)
        assertNotEquals(before, state())
        model.restore("all")
        waitFor { model.restoreResult.isNotEmpty() }
        // The counts match the run: 3 settings, 2 channels and 2 ad components.
        assertEquals("已还原：设置 3 项、通知通道 2 项、广告组件 2 项。", model.restoreResult)
        assertEquals(before, state())
    }

    @Test fun updateIsCheckedDownloadedAndInstallTried() {
        val dir = Files.createTempDirectory("updates").toFile()
        // A single line holding the version, the APK file name and the URL that NewVersion
        // carries.
        File(dir, "latest").writeText("2.0 aac-2.0.apk https://example.com/2.0\n")
        val apk = File(dir, "aac-2.0.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // The property points the update check at this folder; it is cleared in finally so later
        // tests do not see it.
        System.setProperty("aac.update.dir", dir.path)
        try {
            launch()
            waitFor { model.version.isNotEmpty() }
            model.checkUpdates()
            waitFor { model.newVersion != null }
            assertEquals(NewVersion("2.0", "https://example.com/2.0"), model.newVersion)
            model.downloadUpdate()
            waitFor { model.update.optString("state") == "downloaded" }
            assertArrayEquals(apk.readBytes(), File(app.filesDir, "data/updates/aac-2.0.apk").readBytes())
            model.installUpdate()
            // The 4096 counting bytes are not a readable APK, so installing ends in this error.
            waitFor { model.update.optString("state") == "error" }
            assertEquals("无法读取 APK，请重新下载", model.update.optString("error"))
        } finally {
            System.clearProperty("aac.update.dir")
        }
    }

    @Test fun feedbackAndReportAreSent() {
        choose()
        done()
        var sent: Boolean? = null
        model.sendFeedback("bug", "还有广告", "") { sent = it }
        waitFor { sent != null }
        assertEquals(true, sent)
        model.openReport()
        waitFor { model.sheet is Sheet.Report }
        val payload = (model.sheet as Sheet.Report).payload
        val replies = mutableListOf<Pair<String, Boolean>>()
        // The same payload is sent twice, and each send waits for its reply before the next.
        repeat(2) { n -> model.sendReport(payload) { m, ok -> replies += m to ok }; waitFor { replies.size > n } }
        assertTrue(replies[0].first, replies[0].first.startsWith("上报成功。报告编号 R"))
        // The repeat within an hour is still reported with ok set to true.
        assertEquals("这份日志一小时内上报过，不用重复发送。" to true, replies[1])
    }

    @Test fun labelsPrintsOneLinePerPackage() {
        val out = ByteArrayOutputStream()
        val std = System.out
        System.setOut(PrintStream(out, true))
        // System.out is restored in finally even if main throws.
        try { aac.Labels.main(arrayOf(app.packageName, "com.example.none")) } finally { System.setOut(std) }
        val lines = out.toString("UTF-8").lines()
        // The last element is the empty string after the final newline.
        assertEquals(listOf(app.packageName, "com.example.none", ""), lines.map { it.substringBefore('\t') })
        assertTrue(lines[0].substringAfter('\t').isNotBlank())
        // An unknown package prints its name, a tab and no label.
        assertEquals("com.example.none\t", lines[1])
    }
}
