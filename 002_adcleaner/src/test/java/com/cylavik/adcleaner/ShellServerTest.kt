/*
 * Runs the real shell server end to end. start launches sh on ServerClient.command with PATH,
 * AAC_PHONE and AAC_APP_CLASSPATH set from system properties, then drives it through a
 * ServerClient over the process's stdin and stdout. The temp dir phone is shared: the server is
 * pointed at it, the test seeds display files there, and child shells write pid files into it. The
 * tests read those pid files to check that processes really died. Every wait goes through until's
 * 10 s poll, so a hung server fails an assertion instead of blocking.
 */
package com.cylavik.adcleaner

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 用 ServerClient 的启动命令真起一个 ShellServerMain（经 app_process 替身），走一遍协议。 */
@RunWith(RobolectricTestRunner::class)
class ShellServerTest {
    private val phone = Files.createTempDirectory("aac-phone").toFile()

    private fun start(): Pair<Process, ServerClient> {
        val pb = ProcessBuilder("sh", "-c", ServerClient.command("/data/app/base.apk"))
        val env = pb.environment()
        // The aac.phone.bin directory comes first, so its programs are found before the JDK's and
        // the system's.
        env["PATH"] = System.getProperty("aac.phone.bin") + ":" + System.getProperty("java.home") + "/bin:" + env["PATH"]
        env["AAC_PHONE"] = phone.path
        env["AAC_APP_CLASSPATH"] = System.getProperty("aac.app.classpath")
        val p = pb.start()
        val c = ServerClient(p.inputStream, p.outputStream) {}
        // Fails the test when no ready frame arrives within 15 s.
        assertTrue("ready frame", c.awaitReady(15_000))
        return p to c
    }

    private fun until(ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms and gives up with false after 10 s instead of throwing.
        while (!ok()) if (System.currentTimeMillis() > end) return false else Thread.sleep(20)
        return true
    }

    /**
     * result receives true only when the job was still running after until's 10 s.
     */
    private fun ShellJob.await(): Shell.Result = result(!until { isDone() })

    /** 等 [f] 里写出的进程号。 */
    private fun pid(f: File): Long {
        // The shell creates the file before echo writes into it, so waiting for a non-empty file
        // avoids reading an empty pid.
        assertTrue(until { f.length() > 0 })
        return f.readText().trim().toLong()
    }

    // 僵尸进程（没人收尸的孤儿）也算没了
    private fun alive(pid: Long) =
        try { File("/proc/$pid/stat").readText().substringAfterLast(") ")[0] != 'Z' } catch (_: Exception) { false }

    private fun gone(pid: Long) = until { !alive(pid) }

    @Test
    fun runsCommandsAndDaemons() {
        val (p, c) = start()
        try {
            val r = c.submit("cat; echo done", "hi\n".toByteArray()).await()
            assertEquals(0, r.code)
            assertEquals("hi\ndone\n", String(r.out))
            val bad = c.submit("echo oops >&2; exit 3", null).await()
            assertEquals(3, bad.code)
            assertEquals("oops\n", String(bad.err))
            // 常驻进程：起来后写出子进程号，停掉后子孙一起没了
            val d = File(phone, "d.pid")
            // \$! reaches the shell as $!, the pid of the background sleep, while $d is the file
            // path filled in by Kotlin. The daemon call completes with 0 while the sleep keeps
            // running.
            assertEquals(0, c.daemon("d", "sleep 60 & echo \$! > $d; wait").await().code)
            val dp = pid(d)
            assertTrue(alive(dp))
            assertEquals(0, c.stopDaemon("d").await().code)
            // Checks the sleep's pid, not the shell's, so stopping has to reach the daemon's
            // children.
            assertTrue("daemon stopped", gone(dp))
            // 取消：任务当场结束，进程连同子进程被杀
            val j = File(phone, "j.pid")
            val job = c.submit("sleep 60 & echo \$! > $j; wait", null)
            val jp = pid(j)
            job.cancel()
            assertTrue(job.isDone())
            assertTrue("job killed", gone(jp))
        } finally {
            // Runs even when an assertion fails, so no server outlives the test.
            p.destroyForcibly()
        }
    }

    @Test
    fun dumpsSizesAndDisconnects() {
        File(phone, "display/1").mkdirs()
        File(phone, "display/1/size").writeText("720x1280\n")
        File(phone, "display/0/ui.xml").apply { parentFile.mkdirs() }.writeText("<hierarchy rotation=\"0\"><node text=\"广告\" /></hierarchy>")
        val (p, c) = start()
        assertEquals("Physical size: 720x1280\n", String(c.size(1).await().out))
        // Display 0 has no size file and is answered with 1080x2400.
        assertEquals("Physical size: 1080x2400\n", String(c.size(0).await().out))
        // Display 1 has no ui.xml, so its dump has to come from its 720x1280 size file.
        assertTrue(String(c.dump(1).await().out).contains("bounds=\"[0,0][720,1280]\""))
        val dump = c.dump(0).await()
        assertEquals(0, dump.code)
        assertTrue(String(dump.out).startsWith("<hierarchy rotation=\"0\"><node text=\"广告\" /></hierarchy>"))
        // stdin 一关，服务杀掉子进程退出；等着的任务以 -1 收场，之后的提交当场失败
        val f = File(phone, "w.pid")
        val job = c.submit("sleep 60 & echo \$! > $f; wait", null)
        val wp = pid(f)
        p.outputStream.close()
        val r = job.await()
        assertEquals(-1, r.code)
        assertEquals("命令服务断开", String(r.err))
        assertTrue(c.closed)
        assertTrue("children killed", gone(wp))
        // The server exits with code 0 once its stdin is gone.
        assertEquals(0, p.waitFor())
        val late = c.submit("true", null)
        assertTrue(late.isDone())
        // result(false) on a submit made after the disconnect still gives -1.
        assertEquals(-1, late.result(false).code)
    }
}
