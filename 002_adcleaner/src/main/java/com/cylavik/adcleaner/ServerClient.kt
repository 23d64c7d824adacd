/*
 * Talks to a command server over a pair of streams. Each request is written as a frame tagged with
 * a fresh id, and a daemon reader thread matches each reply frame back to its pending Job by that
 * id. Callers and the reader share the pending map, and callers poll a Job through isDone and
 * result. When the stream ends or fails, every waiting Job is finished with code -1, closed is set
 * and onClose runs. Callers should wait on awaitReady before relying on replies.
 */
package com.cylavik.adcleaner

import android.util.Log
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * 已经连上的命令服务。[submit] 下去，退出码/stdout/stderr 过来。
 *
 * 命令可以带 stdin。
 */
class ServerClient(
    input: InputStream,
    private val output: OutputStream,
    private val onClose: () -> Unit,
) {
    /**
     * Request type codes, sent as the single type byte of each frame.
     */
    companion object {
        const val TYPE_RUN = 1
        const val TYPE_DAEMON = 2
        const val TYPE_STOP = 3
        const val TYPE_CANCEL = 4
        const val TYPE_DUMP = 5
        const val TYPE_SIZE = 6

        /**
         * 拉起服务的命令，stderr 丢弃。
         */
        fun command(apk: String): String =
            "CLASSPATH=$apk exec app_process / com.cylavik.adcleaner.ShellServerMain 2>/dev/null"
    }

    /**
     * Set by the reader thread when the stream ends; request and sendIfOpen check it before
     * writing.
     */
    @Volatile
    var closed = false
        private set

    /**
     * Jobs awaiting a reply, keyed by request id. An entry leaves the map when its reply arrives,
     * when it is cancelled or when its write fails.
     */
    private val pending = ConcurrentHashMap<Int, Job>()
    private val nextId = AtomicInteger(1)
    private val ready = CountDownLatch(1)

    init {
        thread(isDaemon = true, name = "server-reader") {
            try {
                val input = DataInputStream(input)
                while (true) {
                    // Reply frame: id(4) + exit code(4) + stdout length(4) + stdout + stderr
                    // length(4) + stderr. readInt and readFully throw at end of stream, which ends
                    // the loop and reaches the finally block.
                    val id = input.readInt()
                    val code = input.readInt()
                    val out = ByteArray(input.readInt()).also { input.readFully(it) }
                    val err = ByteArray(input.readInt()).also { input.readFully(it) }
                    // id 为 0 的帧是服务端的就绪通知
                    if (id == 0) { ready.countDown(); continue }
                    // A reply whose id is no longer pending, such as a cancelled job's, is
                    // dropped.
                    pending.remove(id)?.complete(code, out, err)
                }
            } catch (e: Exception) {
                Log.w("AacShell", "命令服务断开：$e")
            } finally {
                closed = true
                for (job in pending.values.toList()) {
                    job.complete(-1, ByteArray(0), "命令服务断开".toByteArray())
                }
                pending.clear()
                // Releases a waiting awaitReady at once; closed makes it report failure.
                ready.countDown()
                onClose()
            }
        }
    }

    /** 等服务端的就绪帧；通道先断开则立即返回 false。 */
    fun awaitReady(timeoutMs: Long): Boolean = ready.await(timeoutMs, TimeUnit.MILLISECONDS) && !closed

    /** 一次性命令，stdin 为空时按空字节发送。 */
    fun submit(cmd: String, stdin: ByteArray?): ShellJob =
        request(TYPE_RUN, field(cmd.toByteArray()) + field(stdin ?: ByteArray(0)))

    /** 起一个以 [name] 标识的常驻后台进程。 */
    fun daemon(name: String, cmd: String): ShellJob =
        request(TYPE_DAEMON, field(name.toByteArray()) + cmd.toByteArray())

    fun stopDaemon(name: String): ShellJob = request(TYPE_STOP, name.toByteArray())

    fun dump(display: Int): ShellJob = request(TYPE_DUMP, display.toString().toByteArray())

    fun size(display: Int): ShellJob = request(TYPE_SIZE, display.toString().toByteArray())

    /**
     * The job is registered before the write, so a reply that comes back at once still finds it.
     */
    private fun request(type: Int, body: ByteArray): Job {
        val job = Job(nextId.getAndIncrement())
        if (closed) {
            job.complete(-1, ByteArray(0), "命令服务已断开".toByteArray())
            return job
        }
        pending[job.id] = job
        try {
            write(job.id, type, body)
        } catch (e: Exception) {
            pending.remove(job.id)
            job.complete(-1, ByteArray(0), "命令服务不可用：$e".toByteArray())
        }
        return job
    }

    private fun sendIfOpen(id: Int, type: Int, body: ByteArray) {
        if (closed) return
        try { write(id, type, body) } catch (_: Exception) {}
    }

    // 帧格式：id(4) + type(1) + 长度(4) + 内容
    private fun write(id: Int, type: Int, body: ByteArray) {
        // The header is 9 bytes, so stopDaemon("ab") gives a 9 + 2 = 11 byte frame. submit("ls",
        // null) has body 4 + 2 + 4 + 0 = 10 bytes, giving a 19 byte frame.
        val frame = ByteBuffer.allocate(9 + body.size)
            .putInt(id).put(type.toByte()).putInt(body.size).put(body).array()
        // The lock keeps frames from concurrent callers from interleaving on the stream.
        synchronized(output) { output.write(frame); output.flush() }
    }

    // 长度前缀字段：长度(4) + 内容
    private fun field(data: ByteArray): ByteArray =
        ByteBuffer.allocate(4 + data.size).putInt(data.size).put(data).array()

    /**
     * complete writes finished last, so once isDone is true the volatile code, out and err already
     * hold the reply. Before that, result gives -1 and empty output.
     */
    inner class Job(internal val id: Int) : ShellJob {
        @Volatile private var code = -1
        @Volatile private var out = ByteArray(0)
        @Volatile private var err = ByteArray(0)
        @Volatile private var finished = false

        override fun isDone() = finished

        override fun result(timedOut: Boolean) = Shell.Result(code, out, err, timedOut)

        // Cancelling marks the job finished with whatever fields it has, which is -1 and empty
        // output if no reply came. Removing it from pending makes the reader drop a late reply.
        override fun cancel() {
            finished = true
            pending.remove(id)
            sendIfOpen(id, TYPE_CANCEL, ByteArray(0))
        }

        fun complete(code: Int, out: ByteArray, err: ByteArray) {
            this.code = code
            this.out = out
            this.err = err
            this.finished = true
        }
    }
}
