/*
 * The single activity that hosts the Compose App and implements its HostActions. Lifecycle
 * callbacks push visibility into app.model and Native, and keep the resumed instance in current,
 * which AdbShell reads through inForeground. Pairing begins with a screen-capture request: a grant
 * starts PairingService and opens wireless debugging settings, while anything else falls back to
 * Pairing.start. Shizuku binder and permission listeners are added in onCreate and removed in
 * onDestroy, and each one triggers refreshState.
 */
package com.cylavik.adcleaner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import com.cylavik.adcleaner.ui.App
import com.cylavik.adcleaner.ui.Demo
import com.cylavik.adcleaner.ui.HostActions
import rikka.shizuku.Shizuku

class MainActivity : ComponentActivity(), HostActions {

    /**
     * Assumes the application class is AacApp.
     */
    private val app: AacApp get() = application as AacApp

    // Shizuku 通道有变化就重取状态。
    private val binderListener = Shizuku.OnBinderReceivedListener { refreshState() }
    private val deadListener = Shizuku.OnBinderDeadListener { refreshState() }
    private val permissionListener =
        Shizuku.OnRequestPermissionResultListener { _, _ -> refreshState() }

    // 用户拒了录屏（或没授）：回普通配对引导。
    private val capture = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // Only a granted result that has data, on API 30 or above, reaches PairingService; a
        // denial, missing data or an older version goes to Pairing.start.
        if (result.resultCode == Activity.RESULT_OK && data != null && Build.VERSION.SDK_INT >= 30) {
            PairingService.start(this, result.resultCode, data)
            // 同时翻到无线调试设置。
            Pairing.openWireless(this)
        } else {
            Pairing.start(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Android 13+ 发通知要先申请权限。
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // Called here and in onNewIntent so the launch intent and later intents to this instance
        // are handled alike.
        Demo.handle(intent, app.model)
        setContent { App(app.model, this) }
        // The sticky variant also fires at once if the binder has already arrived.
        Shizuku.addBinderReceivedListenerSticky(binderListener)
        Shizuku.addBinderDeadListener(deadListener)
        Shizuku.addRequestPermissionResultListener(permissionListener)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Demo.handle(intent, app.model)
    }

    override fun onStart() {
        super.onStart()
        // onStart and onStop report visibility to the model, while onResume and onPause drive
        // current, so inForeground is true only while resumed.
        app.model.setForeground(true)
    }

    override fun onResume() {
        super.onResume()
        current = this
        Native.foreground(true)
        app.model.start()
    }

    override fun onPause() {
        // The identity check stops an older instance that is pausing from clearing a newer resumed
        // one.
        if (current === this) current = null
        Native.foreground(false)
        super.onPause()
    }

    override fun onStop() {
        app.model.setForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        Shizuku.removeBinderReceivedListener(binderListener)
        Shizuku.removeBinderDeadListener(deadListener)
        Shizuku.removeRequestPermissionResultListener(permissionListener)
        super.onDestroy()
    }

    // ===== HostActions =====

    override fun startPairing() {
        // 配对服务已在等配对码 → 只翻到无线调试，不再要录屏。
        if (PairingService.waiting) {
            // Skips a second screen-capture prompt while pairing is already waiting.
            Pairing.openWireless(this)
            return
        }
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // On API 34 and above the config asks for capture of the default display.
        val intent = if (Build.VERSION.SDK_INT >= 34)
            mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        else mpm.createScreenCaptureIntent()
        try {
            capture.launch(intent)
        } catch (e: Exception) {
            // 录屏请求起不来：回普通配对引导。
            Pairing.start(this)
        }
    }

    override fun openSettings(which: String) {
        // Only "about" maps to device info; any other value opens developer options.
        val action = when (which) {
            "about" -> Settings.ACTION_DEVICE_INFO_SETTINGS
            else -> Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
        }
        try {
            startActivity(Intent(action))
        } catch (e: Exception) {
            // Falls back to the main settings screen if that page cannot be started.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    override fun requestShizuku() {
        // Shizuku 在线且没被拒过才直接弹授权窗；否则跳 Shizuku App。
        if (ShellAccess.provider(this)) {
            // Any exception from ping counts as Shizuku being offline.
            val live = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
            // A true rationale flag is treated as a denial, which sends the user to the Shizuku
            // app instead.
            val denied =
                live && runCatching { Shizuku.shouldShowRequestPermissionRationale() }.getOrDefault(false)
            if (live && !denied) {
                try {
                    // The result comes back through permissionListener, which refreshes state.
                    Shizuku.requestPermission(1)
                } catch (e: Throwable) {
                    openShizuku()
                }
                return
            }
        }
        openShizuku()
    }

    override fun openShizuku() {
        // 绑着的是 Sui 就打开拨号盘；
        // 其余一律跳 Shizuku App（没装 → 浏览器去下载页）。
        if (ShellAccess.sui && Shizuku.pingBinder()) {
            try {
                startActivity(Intent(Intent.ACTION_DIAL))
            } catch (e: Throwable) {
            }
            return
        }
        // Opens the Shizuku app if it has a launcher intent, otherwise SHIZUKU_PAGE in a viewer;
        // unlike the dial path, this call is not guarded.
        startActivity(
            packageManager.getLaunchIntentForPackage(ShellAccess.SHIZUKU)
                ?: Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(ShellAccess.SHIZUKU_PAGE)
                )
        )
    }

    companion object {
        /**
         * Volatile because AdbShell reads it from non-UI threads.
         */
        @Volatile private var current: MainActivity? = null

        @JvmStatic
        fun inForeground(): Boolean = current != null

        @JvmStatic
        fun refreshState() { Native.onMain { (Native.app as AacApp).model.refresh() } }
    }
}
