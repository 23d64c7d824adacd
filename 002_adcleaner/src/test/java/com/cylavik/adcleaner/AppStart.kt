package com.cylavik.adcleaner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.cylavik.adcleaner.ui.Screen
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start and Labels commands (not part of the test run): the app in its host, Robolectric.
 * start: the manifest's AacApp, then MainActivity through its lifecycle; waits for the first screen, prints its
 * texts and, where the native graphics runtime loads, writes a PNG screenshot.
 * labels: runs aac.Labels.main with the package names in -Dlabels, Robolectric standing in for app_process.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val model = (rule.activity.application as AacApp).model
        val end = System.currentTimeMillis() + 60_000
        fun tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); rule.mainClock.advanceTimeBy(100) }
        while (model.screen == Screen.Boot && System.currentTimeMillis() < end) { tick(); Thread.sleep(50) }
        repeat(20) { tick() }
        println("screen: ${model.screen}")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("text: $it") }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return println("screenshot: none (no native graphics here)")
        val v = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    @Test fun labels() {
        aac.Labels.main(System.getProperty("labels", "").split(' ', ',').filter { it.isNotEmpty() }.toTypedArray())
    }
}
