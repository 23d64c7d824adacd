package com.cylavik.adcleaner

import android.content.ContentResolver
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings

/** Rules that need the Android host: install path checks, shell state order, connect cool-down, bundle stamp. */
@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val app get() = ApplicationProvider.getApplicationContext<AacApp>()
    private fun wifi() = AdbManager.wirelessOn(app)

    @Test fun installTakesOnlyAReadableApkFromTheUpdatesFolder() {
        val sub = File(app.filesDir, "data/updates/sub").apply { mkdirs() }
        fun err(f: File) = JSONObject(UpdateInstaller.install(app, f.path, "2")).getString("error")
        // Another folder of the same name, a subfolder, a file that is not an APK.
        for (f in listOf(File(app.filesDir, "updates/x.apk"), File(sub, "x.apk"), File(sub.parentFile, "x.zip")))
            assertEquals("更新文件不在本 App 的更新目录里", err(f.apply { parentFile!!.mkdirs(); writeText("x") }))
        File(sub.parentFile, "bad.apk").writeText("not a zip")
        // sub/.. resolves into the updates folder, so the path passes and the archive is read.
        assertEquals("无法读取 APK，请重新下载", err(File(sub, "../bad.apk")))
    }

    /** The app without WRITE_SECURE_SETTINGS: its own writes fail, as on a phone before the self-grant. */
    @Implements(Settings.Global::class)
    class NoSecureWrites : ShadowSettings.ShadowGlobal() {
        fun set(k: String, v: Int) = ShadowSettings.ShadowGlobal.putString(null, k, "$v")
        companion object {
            @JvmStatic @Implementation(methodName = "putString")
            fun deny(cr: ContentResolver, name: String, value: String?): Boolean = throw SecurityException(name)
        }
    }

    @Test @Config(shadows = [NoSecureWrites::class])
    fun shellStateAsksForDeveloperOptionsThenWirelessThenPairing() {
        assertEquals("need_dev", ShellAccess.state(app))
        NoSecureWrites().set("development_settings_enabled", 1)
        assertEquals("need_wifi", ShellAccess.state(app))
        NoSecureWrites().set("adb_wifi_enabled", 1)
        assertEquals("need_pair", ShellAccess.state(app))
    }

    @Test fun failedConnectCoolsDownUntilTheWirelessSwitchChanges() {
        assertFalse(AdbShell.connect(300)); assertTrue(wifi()) // switched wireless debugging on itself and tried
        val t = System.currentTimeMillis()
        assertFalse(AdbShell.connect(5000))
        assertTrue(System.currentTimeMillis() - t < 2000) // cool-down: no new discovery
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        assertFalse(AdbShell.connect(300)); assertTrue(wifi()) // the switch changed: tried again at once
    }

    @Test fun bundleIsExtractedAgainOnlyWhenTheApkChanges() {
        val app = app
        fun boot() = runCatching { app.booted.get() }
        boot()
        val aac = File(app.filesDir, "aac"); val stamp = File(app.filesDir, "aac.stamp")
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        assertEquals(info.lastUpdateTime.toString(), stamp.readText())
        val stale = File(aac, "stale").apply { writeText("x") }
        app.onCreate(); boot()
        assertTrue(stale.exists()) // same stamp: left as it is
        info.lastUpdateTime += 1000
        app.onCreate(); boot()
        assertFalse(stale.exists()); assertTrue(File(aac, "version").isFile)
        assertEquals(info.lastUpdateTime.toString(), stamp.readText())
        aac.deleteRecursively()
        app.onCreate(); boot()
        assertTrue(File(aac, "version").isFile) // same stamp but no tree: extracted again
    }
}
