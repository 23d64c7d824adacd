/*
 * Names the backend to use and picks it from two readiness flags. openWhenReady runs a connect
 * step only when needed before opening.
 */
package com.cylavik.adcleaner

/**
 * 命令服务走哪条通道。
 */
sealed interface ShellBackend {

    /** Shizuku/Sui 通道。 */
    object Shizuku : ShellBackend

    /** 内置无线调试通道。 */
    object Wireless : ShellBackend

    /**
     * Carries the user-facing text that Shell.client puts into ShellUnavailable.
     */
    data class Missing(val reason: String) : ShellBackend

    companion object {
        const val NO_BACKEND =
            "命令服务不可用：Shizuku 没在运行或没有授权，内置无线调试也没有连上。" +
                "启动 Shizuku，或到「开发者选项」把「无线调试」关掉再打开"
        const val NO_WIRELESS =
            "命令服务不可用：内置无线调试没有连上，" +
                "到「开发者选项」把「无线调试」关掉再打开"

        /**
         * Shizuku 优先，其次内置无线调试，都不行就带上原因。
         */
        fun pick(shizukuReady: Boolean, wirelessConnected: Boolean): ShellBackend = when {
            shizukuReady -> Shizuku
            wirelessConnected -> Wireless
            else -> Missing(NO_BACKEND)
        }
    }
}

/**
 * 没准备好就先连一次，连不上就抛 [ShellUnavailable]，连上了再 [open]。
 */
@Throws(ShellUnavailable::class)
fun <T> openWhenReady(
    ready: Boolean,
    connect: () -> Boolean,
    open: () -> T,
): T {
    // connect is called only when ready is false; if it returns false, open never runs.
    if (!ready && !connect())
        throw ShellUnavailable(ShellBackend.NO_WIRELESS)
    return open()
}
