/*
 * Works out a status key for the UI. It checks, in order, a live Shizuku binder with permission,
 * then on API 30 and up a command-server backend, then Sui, then the developer and
 * wireless-debugging settings.
 */
package com.cylavik.adcleaner

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import rikka.shizuku.Shizuku
import rikka.sui.Sui

/**
 * 识别要用哪条命令通道。接管状态看 [Shell]。
 */
object ShellAccess {

    const val SHIZUKU = "moe.shizuku.privileged.api"
    const val SHIZUKU_PAGE = "https://shizuku.rikka.app/zh-hans/download/"

    val sui: Boolean get() = Sui.isSui()

    fun provider(context: Context) = sui || installed(context, SHIZUKU)

    /**
     * 返回当前接管状态的键，界面据此提示下一步。
     */
    fun state(context: Context): String {
        // Any exception from pingBinder counts as not alive. Because of the &&, isPreV11 and
        // checkSelfPermission run only when alive.
        val alive = provider(context) && runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        val ready = alive &&
            !Shizuku.isPreV11() &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        if (ready) return "ready"
        // Below API 30 only the Shizuku path is considered, giving old, stopped, denied or ask.
        if (Build.VERSION.SDK_INT < 30) {
            if (sui && alive) return suiState()
            return if (!provider(context)) "old"
                else if (!alive) "stopped"
                else if (Shizuku.shouldShowRequestPermissionRationale()) "denied" else "ask"
        }
        // ensure may attempt a wireless connect of up to 4000 ms, so this call can block.
        if (Shell.ensure()) return "ready"
        if (sui && alive) return suiState()
        return when {
            !AdbManager.developerOn(context) -> "need_dev"
            !AdbManager.wirelessOn(context) -> "need_wifi"
            else -> "need_pair"
        }
    }

    // Sui 下按是否该给出授权说明区分 denied / ask。
    private fun suiState(): String =
        if (runCatching { Shizuku.shouldShowRequestPermissionRationale() }.getOrDefault(false)) "sui_denied"
        else "sui_ask"

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    fun installed(context: Context, pkg: String) = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}
