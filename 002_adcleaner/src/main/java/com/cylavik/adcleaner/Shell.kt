/*
 * Chooses a backend on each call, Shizuku first and then the built-in wireless connection, gets
 * that backend's ServerClient and forwards the request. Calls that return a job turn any startup
 * failure into an already finished Failed job instead of throwing.
 */
package com.cylavik.adcleaner

/**
 * 接管后用命令服务执行命令。
 *
 * 按可用的通道（Shizuku 或内置无线调试）取到客户端再提交命令。
 */
object Shell {

    class Result(
        @JvmField val code: Int,
        @JvmField val out: ByteArray,
        @JvmField val err: ByteArray,
        @JvmField val timedOut: Boolean,
    )

    @JvmStatic
    fun connected(): Boolean {
        return backend(false) !is ShellBackend.Missing
    }

    @JvmStatic
    fun ensure(): Boolean {
        return backend(true) !is ShellBackend.Missing
    }

    /**
     * Wireless is checked only when Shizuku is not ready. A connect attempt of up to 4000 ms is
     * made only when connect is true and no wireless connection exists yet.
     */
    private fun backend(connect: Boolean): ShellBackend {
        val shizuku = ShizukuShell.ready()
        val wireless = !shizuku && (AdbShell.ready() || (connect && AdbShell.connect(4000L)))
        return ShellBackend.pick(shizukuReady = shizuku, wirelessConnected = wireless)
    }

    private fun client(connect: Boolean): ServerClient {
        return when (val b = backend(connect)) {
            ShellBackend.Shizuku -> ShizukuShell.client()
            ShellBackend.Wireless -> AdbShell.client()
            is ShellBackend.Missing -> throw ShellUnavailable(b.reason)
        }
    }

    /** 拉起失败时不抛出，返回一个已结束并带失败原因的任务。 */
    private fun startJob(block: () -> ShellJob): ShellJob {
        return try {
            block()
        } catch (e: Exception) {
            Failed(failureText(e))
        }
    }

    @JvmStatic
    fun submit(cmd: String, stdin: ByteArray?): ShellJob = startJob { client(true).submit(cmd, stdin) }

    @JvmStatic
    fun daemon(name: String, cmd: String): Boolean {
        client(true).daemon(name, cmd)
        return true
    }

    @JvmStatic
    fun stopDaemon(name: String) {
        try {
            client(false).stopDaemon(name)
        } catch (_: Exception) {
        }
    }

    @JvmStatic
    fun dumpJob(display: Int): ShellJob = startJob { client(true).dump(display) }

    @JvmStatic
    fun sizeJob(display: Int): ShellJob = startJob { client(true).size(display) }

    /**
     * Reports code -1 with the reason as stderr and is done from the start, so callers poll it
     * like any other job.
     */
    private class Failed(private val reason: String) : ShellJob {
        override fun result(timedOut: Boolean) =
            Shell.Result(-1, ByteArray(0), reason.toByteArray(), timedOut)

        override fun cancel() {}

        override fun isDone() = true
    }
}

/** [ShellUnavailable] 的提示文字原样返回，其他异常加上前缀。 */
fun failureText(e: Throwable): String =
    (e as? ShellUnavailable)?.text ?: "命令服务不可用：$e"
