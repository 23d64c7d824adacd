package com.cylavik.adcleaner

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import kotlin.concurrent.thread

/** 通知回复框里配对码的键。 */
private const val KEY = "code"

/**
 * 配对码配对：通知带回复框收 6 位配对码，[PairingReceiver] 收到后配对，结果写回同一条通知。
 * [PairingService] 等配对码时挂的也是这条通知。
 */
object Pairing {

    const val ID = 4

    /** 打开无线调试设置页；打不开依次退到开发者选项、设置首页。 */
    fun openWireless(context: Context) {
        for (intent in listOf(
            Intent("com.android.settings.WIRELESS_DEBUGGING_SETTINGS"),
            // Developer options, scrolled to the wireless-debugging switch where supported.
            Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                .putExtra(":settings:fragment_args_key", "toggle_adb_wireless"),
            Intent(Settings.ACTION_SETTINGS),
        )) try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (e: Exception) {
        }
    }

    /** 普通配对引导：挂出填配对码的通知，再翻到无线调试。 */
    fun start(context: Context) {
        post(notice())
        openWireless(context)
    }

    /** 配对通知；[ask] 为 true 时带填配对码的回复框。 */
    fun notice(
        title: String = "填入配对码",
        text: String = "在「无线调试」里点「使用配对码配对设备」，把弹窗里的 6 位配对码填到这里",
        ask: Boolean = true,
    ): Notification = Native.builder(ID, "pairing", "无线调试配对", NotificationManager.IMPORTANCE_HIGH, title, text)
        .apply {
            if (ask) addAction(
                Notification.Action.Builder(
                    null, "填配对码",
                    // Mutable, so the system can fill the typed code into the intent.
                    PendingIntent.getBroadcast(
                        Native.app, ID, Intent(Native.app, PairingReceiver::class.java),
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                ).addRemoteInput(RemoteInput.Builder(KEY).setLabel("6 位配对码").build()).build()
            )
        }.build()

    fun post(notification: Notification) =
        Native.app.getSystemService(NotificationManager::class.java).notify(ID, notification)
}

/** 收通知里填的配对码，在工作线程里配对。 */
class PairingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY)?.toString()?.trim().orEmpty()
        if (!code.matches(Regex("\\d{6}"))) return Pairing.post(Pairing.notice("配对码不对", "配对码是 6 位数字，请重新填"))
        Pairing.post(Pairing.notice("正在配对…", "请先别关配对弹窗", false))
        val result = goAsync()
        thread(isDaemon = true) {
            val ok = runCatching { AdbShell.pair(code, 10_000) }.getOrDefault(false)
            Pairing.post(
                if (ok) Pairing.notice("配对成功", "回到 App 继续", false)
                else Pairing.notice("配对失败", "配对码不对，或配对弹窗已关。请重新点「使用配对码配对设备」，填新的配对码")
            )
            // Paired: the capture-holding service is done waiting; it keeps the result above in the tray.
            if (ok) context.stopService(Intent(context, PairingService::class.java))
            MainActivity.refreshState()
            result.finish()
        }
    }
}
