package com.cylavik.adcleaner

import java.io.DataInputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * 命令服务本体：app_process 以 shell 身份拉起，stdin 收请求帧，stdout 只回响应帧（格式见 [ServerClient]）。
 *
 * 跑在 app_process 里，没有 Context，不碰 android.* API。
 */
object ShellServerMain {
    private lateinit var out: FileOutputStream
    private val jobs = ConcurrentHashMap<Int, Process>()
    private val daemons = ConcurrentHashMap<String, Process>()
    private val none = ByteArray(0)

    @JvmStatic
    fun main(args: Array<String>) {
        // stdout 只留给帧：先握住原始 fd，别的打印一律改去 stderr
        out = FileOutputStream(FileDescriptor.out)
        System.setOut(System.err)
        val input = DataInputStream(System.`in`)
        reply(0, 0, none, none)
        try {
            while (true) {
                val id = input.readInt()
                val type = input.readUnsignedByte()
                handle(id, type, ByteArray(input.readInt()).also { input.readFully(it) })
            }
        } catch (_: Exception) {
        }
        // stdin 断了：先清掉任务表（被杀的命令不再回复），再杀掉所有子进程和常驻进程，退出
        val all = jobs.values + daemons.values
        jobs.clear()
        all.forEach(::kill)
        exitProcess(0)
    }

    // 进程在读请求的线程里起好并登记，随后到的取消帧一定找得到它；等结果交给单独的线程。
    private fun handle(id: Int, type: Int, body: ByteArray) {
        val b = ByteBuffer.wrap(body)
        when (type) {
            ServerClient.TYPE_RUN -> run(id, String(b.field()), b.field())
            ServerClient.TYPE_DAEMON -> {
                val name = String(b.field())
                daemons.remove(name)?.let(::kill)
                val nul = File("/dev/null")
                try {
                    daemons[name] = ProcessBuilder("sh", "-c", String(body, b.position(), b.remaining()))
                        .redirectInput(nul).redirectOutput(nul).redirectError(nul).start()
                    reply(id, 0, none, none)
                } catch (e: Exception) {
                    reply(id, -1, none, e.toString().toByteArray())
                }
            }
            ServerClient.TYPE_STOP -> { daemons.remove(String(body))?.let(::kill); reply(id, 0, none, none) }
            ServerClient.TYPE_CANCEL -> jobs.remove(id)?.let(::kill)
            // 系统自带的 uiautomator 不认的 "-" 开头参数会跳过，照旧导出默认屏
            ServerClient.TYPE_DUMP -> run(id, "uiautomator dump --display-id=${String(body)} /dev/stdout", none)
            ServerClient.TYPE_SIZE -> run(id, "wm size -d ${String(body)}", none)
        }
    }

    private fun ByteBuffer.field() = ByteArray(int).also { get(it) }

    /** sh -c 跑一条命令，喂完 stdin 就关，回退出码和全部 stdout/stderr。 */
    private fun run(id: Int, cmd: String, stdin: ByteArray) {
        val p = try {
            ProcessBuilder("sh", "-c", cmd).start()
        } catch (e: Exception) {
            return reply(id, -1, none, e.toString().toByteArray())
        }
        jobs[id] = p
        thread(isDaemon = true) {
            // 写 stdin、读 stderr 各占一个线程，和读 stdout 同时进行，哪边管道满了都不会卡死
            thread(isDaemon = true) { try { p.outputStream.use { it.write(stdin) } } catch (_: Exception) {} }
            var err = none
            val e = thread(isDaemon = true) { err = try { p.errorStream.readBytes() } catch (_: Exception) { none } }
            val o = try { p.inputStream.readBytes() } catch (_: Exception) { none }
            e.join()
            val code = p.waitFor()
            // 被取消的任务已不在 jobs 里，不再回复
            if (jobs.remove(id) != null) reply(id, code, o, err)
        }
    }

    // 先记下子孙，杀了 sh 再杀它们（sh 没机会接着往下跑）；Android 的 Process 没有 toHandle，那里只杀 sh 本身
    private fun kill(p: Process) {
        val kids = try { p.toHandle().descendants().toList() } catch (_: Throwable) { emptyList() }
        p.destroyForcibly()
        kids.forEach { it.destroyForcibly() }
    }

    // 响应帧：id(4) + 退出码(4) + stdout 长度(4) + stdout + stderr 长度(4) + stderr，整帧一次写出
    private fun reply(id: Int, code: Int, o: ByteArray, e: ByteArray) {
        val frame = ByteBuffer.allocate(16 + o.size + e.size)
            .putInt(id).putInt(code).putInt(o.size).put(o).putInt(e.size).put(e).array()
        synchronized(out) { out.write(frame); out.flush() }
    }
}
