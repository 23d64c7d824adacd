/*
 * Keeps one cached command channel running inside a shell started with Shizuku's identity.
 * client() reuses it while it is open, otherwise launches sh with a command built from this app's
 * APK path and waits for the channel to report ready. The channel's close callback clears the
 * cache so the next call builds a new one, and both methods lock this object.
 */
package com.cylavik.adcleaner

import android.content.pm.PackageManager
import java.io.IOException
import java.lang.reflect.Method
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuRemoteProcess

// 借 Shizuku 起一个 shell 进程，在其上跑 ServerClient 命令通道。
object ShizukuShell {
    private var client: ServerClient? = null

    // Shizuku.newProcess 不能直接调用，只能反射拿到并打开访问。
    private val newProcess: Method by lazy {
        Shizuku::class.java.getDeclaredMethod(
            "newProcess", Array<String>::class.java,
            Array<String>::class.java, String::class.java
        ).apply { isAccessible = true }
    }

    /** 这台设备上 Shizuku 在跑、授权过吗 */
    @JvmStatic
    fun ready(): Boolean = try {
        // Any exception from pinging or checking permission counts as not ready.
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    } catch (e: Throwable) {
        false
    }

    // 用 Shizuku 身份新起一个 sh：cmd 是一整行 shell 命令。
    private fun start(cmd: String): ShizukuRemoteProcess {
        return newProcess.invoke(null, arrayOf("sh", "-c", cmd), null, null) as ShizukuRemoteProcess
    }

    /** 通过 Shizuku 拿到（或新建）一份命令通道 */
    @JvmStatic
    @Synchronized
    fun client(): ServerClient {
        client?.takeIf { !it.closed }?.let { return it }
        val apk = AdbShell.app.applicationInfo.sourceDir
        val process = start(ServerClient.command(apk))
        val fresh = ServerClient(
            process.inputStream, process.outputStream,
            ::refreshClient
        )
        // On failure the process is killed and nothing is cached, so a later call starts over.
        if (!fresh.awaitReady(15000)) {
            process.destroy()
            throw IOException("命令服务没有启动")
        }
        client = fresh
        return fresh
    }

    // 通道关闭后丢掉缓存，下次 client() 会重新建一份
    private fun refreshClient() {
        synchronized(this) {
            if (client?.closed == true) client = null
        }
    }
}
