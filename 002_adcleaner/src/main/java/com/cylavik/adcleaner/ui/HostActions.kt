package com.cylavik.adcleaner.ui

/** App 层提供的打开系统设置、Shizuku 与配对页的能力。 */
interface HostActions {
    /**
     * which names the settings screen to open; the implementation interprets it.
     */
    fun openSettings(which: String)
    fun startPairing()
    fun requestShizuku()
    fun openShizuku() // 直接启动 Shizuku 软件
}
