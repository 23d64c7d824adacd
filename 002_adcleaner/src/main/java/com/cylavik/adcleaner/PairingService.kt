package com.cylavik.adcleaner

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder

/**
 * 录屏授权后的配对服务：前台服务（类型 mediaProjection），等配对码期间持着录屏授权，
 * 挂出填配对码的通知（[Pairing.notice]）。配对成功后被停掉，放掉录屏授权。
 */
class PairingService : Service() {

    private var projection: MediaProjection? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Going foreground with the mediaProjection type has to come before getMediaProjection.
        startForeground(Pairing.ID, Pairing.notice(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        projection = projection ?: getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(intent!!.getIntExtra(CODE, 0), intent.getParcelableExtra<Intent>(DATA)!!)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        projection?.stop()
        // Detach, so the last pairing result stays in the tray.
        stopForeground(STOP_FOREGROUND_DETACH)
        waiting = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CODE = "resultCode"
        private const val DATA = "data"

        /** 从 [start] 起到服务结束都为 true。 */
        @Volatile
        var waiting = false
            private set

        /** 带着录屏授权结果起服务。 */
        fun start(context: Context, resultCode: Int, data: Intent) {
            waiting = true
            context.startForegroundService(
                Intent(context, PairingService::class.java).putExtra(CODE, resultCode).putExtra(DATA, data)
            )
        }
    }
}
