package com.cylavik.adcleaner

import android.app.Application
import android.os.Build
import com.cylavik.adcleaner.ui.AppModel
import com.cylavik.adcleaner.ui.PythonBackend
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.MainScope

/**
 * 进程级单例：解压 assets 里的 aac 包、启动 Chaquopy Python、持有 [AppModel]。
 *
 * 解压与启动放后台线程，结果经 [booted] 取得。
 * APK 的 lastUpdateTime 变化时重新解压。
 */
class AacApp : Application() {

    /** Python 包解压与 boot 调用的结果。 */
    lateinit var booted: Future<String>

    val worker: ExecutorService = Executors.newCachedThreadPool()

    val model: AppModel by lazy { AppModel(PythonBackend(this), MainScope(), Build.BRAND) }

    override fun onCreate() {
        super.onCreate()
        Native.setApp(this)   // 把进程级 Context 交给 Native
        AdbShell.app = this // 把进程级 Context 交给 AdbShell
        rikka.sui.Sui.init(packageName) // 只调一次；Sui 在场时 ShellAccess.sui 才为真
        // Any exception thrown by extract or boot is stored in this Future and only rethrows,
        // wrapped, from booted.get().
        booted = worker.submit<String> {
            val bundle = extract()
            // The guard is needed because Python.start may run only once per process.
            if (!Python.isStarted()) Python.start(AndroidPlatform(this))
            val main = Python.getInstance().getModule("aac_android.main")
            val dataDir = File(filesDir, "data").path
            // 调 aac_android.main.boot，返回值转成字符串作为 booted 的结果。
            main.callAttr("boot", bundle.path, dataDir, cacheDir.path, packageName).toString()
        }
    }

    /**
     * 把 assets/aac 解压到 filesDir/aac；以 APK 的 lastUpdateTime 定戳，变了才重新解压。
     * 遍历 assets 目录树拷出，aac/ 下的内容整体跟着复制。
     */
    private fun extract(): File {
        val target = File(filesDir, "aac")
        val stamp = File(filesDir, "aac.stamp")
        val updateTime = packageManager.getPackageInfo(packageName, 0).lastUpdateTime.toString()
        if (stamp.exists() && stamp.readText() == updateTime && target.isDirectory) return target
        // Clear the old tree first so files dropped from a newer APK don't linger beside the fresh
        // copy.
        target.deleteRecursively()
        copy("aac", target)
        // The stamp is written only after the whole copy succeeds, so an interrupted copy is
        // redone on the next start.
        stamp.writeText(updateTime)
        return target
    }

    /** 把 assets 里的目录树拷出；list 有内容即目录、否则按文件流式拷贝。 */
    private fun copy(path: String, to: File) {
        val kids = assets.list(path) ?: emptyArray()
        // An empty listing is treated as a file, since assets.list returns no children for a plain
        // asset.
        if (kids.isEmpty()) {
            to.parentFile?.mkdirs()
            assets.open(path).use { input -> FileOutputStream(to).use { input.copyTo(it) } }
        } else {
            to.mkdirs()
            for (kid in kids) copy("$path/$kid", File(to, kid))
        }
    }

}
