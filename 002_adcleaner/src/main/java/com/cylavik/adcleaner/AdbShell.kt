/*
 * Keeps one connection to the phone's own adbd over wireless debugging, plus a long-lived command
 * channel on top of it. connect turns wireless debugging on through a global setting when needed,
 * finds the TLS connect port by mDNS, and connects to 127.0.0.1. On failure it records the time
 * and the switch state, so retries within 10 s are skipped unless the switch changes. pair and
 * pairAt do first-time pairing and clear that cooldown, while client opens an exec stream running
 * ServerClient.command on the APK, waits for it to report ready and caches it for exec.
 */
package com.cylavik.adcleaner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import io.github.muntashirakon.adb.AdbStream
import java.io.IOException
import kotlin.concurrent.thread

/**
 * 常驻一个连本机 adbd 的命令通道。
 *
 * 走无线调试本机认证：不用 Shizuku、不用电脑。无线调试关了就用 WRITE_SECURE_SETTINGS
 * 自己打开再连。mDNS 找不到端口就回，不硬连。
 */
object AdbShell {

    /**
     * Must be assigned before any member is used, since every method reads it.
     */
    lateinit var app: Context
    /**
     * Time of the last failed connect, where 0 means no cooldown; failedWireless holds the
     * wireless switch state seen at that failure.
     */
    @Volatile
    private var failedAt = 0L
    @Volatile
    private var failedWireless = false

    /** 本机 adbd 已连上。 */
    @JvmStatic
    fun ready(): Boolean = try {
        // Any exception from AdbManager is reported as not connected.
        AdbManager.get(app).isConnected
    } catch (e: Throwable) {
        false
    }

    /**
     * 连上本机 adbd。没开无线调试就自己打开。
     * 失败后 10s 内别反复试，但无线调试开关变了就重试。
     */
    @JvmStatic
    @Synchronized
    fun connect(timeoutMs: Long): Boolean {
        // Wireless debugging exists only from Android 11, so older versions always get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val adb = AdbManager.get(app)
        if (adb.isConnected) return true
        // Example: a failure at t=0 with wireless off, then a call at t=4 s with it still off,
        // returns false at once; if the user switched it on meanwhile, the attempt goes ahead.
        if (System.currentTimeMillis() - failedAt < 10_000 &&
            AdbManager.wirelessOn(app) == failedWireless
        ) return false
        // Remembered so the tray notice fires only when this call switched wireless debugging on
        // itself.
        val wasOn = AdbManager.wirelessOn(app)
        if (!wasOn) {
            try {
                // Writing this global needs WRITE_SECURE_SETTINGS; on SecurityException the call
                // returns without starting the cooldown.
                Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
            } catch (e: SecurityException) {
                Log.w("AacAdb", "无线调试被关了，本 App 没有权限自己打开（WRITE_SECURE_SETTINGS 没授上？）")
                return false
            }
        }
        // A port of 0 or less means no matching mDNS service appeared within timeoutMs.
        val port = AdbManager.discover(
            app,
            "adb-tls-connect",
            timeoutMs,
        )
        val ok = if (port > 0) {
            try {
                adb.connect("127.0.0.1", port)
            } catch (e: Throwable) {
                Log.w("AacAdb", "连接本机 adbd 失败（端口 $port）：$e")
                false
            }
        } else {
            false
        }
        if (ok) {
            // Grants the permission through the shell so later calls can switch wireless debugging
            // back on themselves.
            grantSelf()
            // 我们亲手拉起的（非本来就开着）且窗口不在前台 → 托盘告诉用户。
            if (!wasOn && !MainActivity.inForeground()) noticeWirelessRestarted()
        } else {
            if (port <= 0) Log.w("AacAdb", "没找到无线调试的连接端口（${timeoutMs}ms）")
            // Read after the attempt, because this call may have turned the switch on itself.
            failedWireless = AdbManager.wirelessOn(app)
            failedAt = System.currentTimeMillis()
        }
        return ok
    }

    /** 窗口外自己拉起了无线调试——托盘告一声。 */
    private fun noticeWirelessRestarted() {
        try {
            val nm = app.getSystemService(NotificationManager::class.java)
            // Shares the channel that KeepAliveService uses, and creating an existing channel
            // again does not fail.
            nm.createNotificationChannel(NotificationChannel(KeepAliveService.CHANNEL, KeepAliveService.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW))
            // Request code and notification id 5 keep this apart from the service's notification
            // id 1 and its request codes 0 and 1.
            val open = PendingIntent.getActivity(
                app, 5, Intent(app, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            nm.notify(
                5,
                Notification.Builder(app, KeepAliveService.CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_popup_sync)
                    .setContentTitle("无线调试已自动重新打开")
                    .setContentText("已重新连上，可以照常用手机")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        } catch (e: Throwable) {
        }
    }

    /** 自己给本 App 授 WRITE_SECURE_SETTINGS。 */
    private fun grantSelf() {
        // Runs on its own thread because exec goes through client(), which locks AdbShell and may
        // open a new channel, while connect still holds that lock.
        thread(isDaemon = true) {
            exec("pm grant ${app.packageName} android.permission.WRITE_SECURE_SETTINGS")
        }
    }

    @JvmStatic
    fun exec(command: String, timeoutMs: Long = 10_000) {
        try {
            // The result is neither read nor returned, so callers cannot tell a finished command
            // from one that timed out or failed.
            val job = client().submit(command, null)
            // 轮询直到命令做完或超时。
            val deadline = System.currentTimeMillis() + timeoutMs
            // Polls every 50 ms, so the default 10 s allows about 200 checks.
            while (!job.isDone() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * 用开发者选项里显示的配对码来配；配对端口靠 mDNS 找。
     */
    @JvmStatic
    fun pair(code: String, timeoutMs: Long): Boolean {
        val port = AdbManager.discover(
            app,
            "adb-tls-pairing",
            timeoutMs,
        )
        // The pairing port is advertised only while the pairing-code dialog is showing, which the
        // log text also reflects.
        if (port <= 0) {
            Log.i(
                "AacPair",
                "没找到配对端口：对话框关了，或 mDNS 没收到"
            )
            return false
        }
        return try {
            pairAt(port, code)
        } catch (e: Throwable) {
            Log.w("AacPair", "配对失败", e)
            false
        }
    }

    /** 在已知端口上用配对码配对。 */
    @JvmStatic
    fun pairAt(port: Int, code: String): Boolean =
        AdbManager.get(app).pair("127.0.0.1", port, code).also {
            // Clearing failedAt lets the next connect try at once instead of waiting out the 10 s
            // window.
            if (it) failedAt = 0  // 刚配上，连不上马上再试，别睡冷却
        }

    /** 取常驻命令通道；没有或已关就重开。 */
    @JvmStatic
    @Synchronized
    fun client(): ServerClient {
        // Reuses the cached channel until its closed flag is set.
        client?.let { if (!it.closed) return it }
        // Receives the current ready() value with lambdas that connect with a 4 s timeout and open
        // an exec stream running ServerClient.command on the app's APK path.
        val adb: AdbStream = openWhenReady(
            ready = ready(),
            connect = { connect(4000) },
            open = {
                val a = AdbManager.get(app)
                val path = app.applicationInfo.sourceDir
                a.openStream("exec:${ServerClient.command(path)}")
            }
        )
        val client = ServerClient(adb.openInputStream(), adb.openOutputStream()) {
            // Here this is the AdbShell object, so the close callback takes the same lock as
            // client() and clears the cache only if the cached channel is closed.
            synchronized(this) {
                if (this.client?.closed == true) this.client = null
            }
        }
        // If the channel does not report ready within 15 s, the stream is closed and IOException
        // is thrown; exec swallows it.
        if (!client.awaitReady(15_000)) {
            adb.close()
            throw IOException("命令服务没有启动")
        }
        this.client = client
        return client
    }

    /**
     * Read and written only under the AdbShell lock, in client() and in the close callback.
     */
    private var client: ServerClient? = null
}
