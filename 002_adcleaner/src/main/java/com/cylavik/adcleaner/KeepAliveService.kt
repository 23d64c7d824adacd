/*
 * A foreground service shown while a run is in progress: every regular start posts an ongoing
 * notification with a Pause button and takes Native's awake hold, which onDestroy releases. A
 * start carrying ACTION_PAUSE, as sent by that button, only queues a "pause" call into the Python
 * module on the app's worker and returns. The BACKGROUND extra chooses between the background and
 * hands-off notification texts.
 */
package com.cylavik.adcleaner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.chaquo.python.Python

/**
 * 前台服务：执行时挂托盘通知、持着唤醒锁。
 */
class KeepAliveService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The pause path returns before startForeground and acquireAwake, so it changes neither
        // the notification nor the awake hold.
        if (intent?.action == ACTION_PAUSE) {
            // 「暂停」按钮：在 worker 线程里让 Python 端暂停。
            (application as AacApp).worker.execute {
                Python.getInstance().getModule("aac_android.main").callAttr("call", "pause", "[]")
            }
            // START_NOT_STICKY keeps the system from restarting the service with a null intent
            // after it is killed.
            return START_NOT_STICKY
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW))
        // Request code 0 here and 1 on the pause intent keep the two PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // 暂停按钮：托盘里下拉就能停。
        val pauseAction = Notification.Action.Builder(
            null, "暂停",
            PendingIntent.getService(
                this, 1, Intent(this, KeepAliveService::class.java).setAction(ACTION_PAUSE),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        ).build()

        // A null intent or a missing extra gives the hands-off text.
        val background = intent?.getBooleanExtra(BACKGROUND, false) == true
        val text = if (background) "在后台屏上逐项关闭，可以照常用手机"
        else "正在逐项关闭，请不要碰手机。要用手机先点「暂停」，等提示音响了再操作"
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle("肉呆去广告正在执行")
            .setContentText(text)
            .setContentIntent(open)
            .addAction(pauseAction)
            .setOngoing(true)
            .build()
        // Android 14+ 要带上前台服务类型。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            // Reusing id 1 makes repeated starts replace the same notification rather than add new
            // ones.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, notification)
        // Paired with releaseAwake in onDestroy.
        Native.acquireAwake()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Native.releaseAwake()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "running"
        const val CHANNEL_NAME = "执行状态"
        const val ACTION_PAUSE = "com.cylavik.adcleaner.PAUSE"

        /**
         * Key of the boolean extra that the starter sets for background runs.
         */
        const val BACKGROUND = "background"
    }
}
