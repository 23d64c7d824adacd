/*
 * Checks AdbManager's stored identity and the pairing flow against the Adbd test daemon on
 * loopback. It covers the certificate on disk, reuse of that identity by a second manager, refused
 * connects before pairing and after a wrong code, a connect after the right code, and a
 * 100,000-byte round trip through exec:cat. Robolectric supplies the Application whose filesDir
 * holds the keys.
 */
package com.cylavik.adcleaner

import android.app.Application
import android.content.Context
import java.io.File
import java.nio.file.Files
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.phone.Adbd

/** Pairing: AdbManager's own certificate, pairing by code, connect, and an exec: stream, against the adbd stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdbPairingTest {
    @Test
    fun pairsByCodeThenConnectsAndPipesExec() {
        // Set only when absent, so a directory given on the command line is kept.
        if (System.getProperty("aac.mdns.dir") == null)
            System.setProperty("aac.mdns.dir", Files.createTempDirectory("mdns").toString())
        val app = RuntimeEnvironment.getApplication()
        AdbShell.app = app
        val adb = AdbManager.get(app)
        // AdbManager.get has already written this file; readBytes throws if it has not.
        val certFile = File(app.filesDir, "adb/cert.der")
        val der = certFile.readBytes()
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
        assertEquals("CN=AndroidAdCleaner", cert.subjectX500Principal.name)
        cert.verify(cert.publicKey) // self-signed with the stored key pair
        assertSame(adb, AdbManager.get(app))
        // The next start (a new manager) reloads that identity: a regenerated one would overwrite the files.
        val key = File(app.filesDir, "adb/key.pk8").readBytes()
        // Reflection reaches the constructor directly, since get returns the cached instance
        // asserted just above.
        AdbManager::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }.newInstance(app)
        assertArrayEquals(der, certFile.readBytes())
        assertArrayEquals(key, File(app.filesDir, "adb/key.pk8").readBytes())

        Adbd.start().use { d ->
            assertFalse(adb.connect("127.0.0.1", d.connectPort)) // not paired yet
            // A code one past the right one, wrapped to six digits: 123456 gives 123457, and
            // 999999 gives 000000.
            assertFalse(AdbShell.pair("%06d".format((d.code.toInt() + 1) % 1_000_000), 5000))
            assertFalse(adb.connect("127.0.0.1", d.connectPort))
            assertTrue(AdbShell.pair(d.code, 5000))
            assertTrue(adb.connect("127.0.0.1", d.connectPort))
            assertTrue(adb.isConnected)
            val stream = adb.openStream("exec:cat")
            val data = ByteArray(100_000) { (it * 31 + it / 7).toByte() }
            // The write runs on its own thread while this one reads; closing the output ends cat's
            // input, so readBytes reaches end of stream.
            thread { stream.openOutputStream().use { it.write(data) } }
            assertArrayEquals(data, stream.openInputStream().readBytes())
            stream.close()
        }
        // The link drops asynchronously after the daemon closes, so poll for up to 5 seconds.
        val until = System.currentTimeMillis() + 5000
        while (adb.isConnected && System.currentTimeMillis() < until) Thread.sleep(20)
        assertFalse(adb.isConnected) // the daemon went away
    }
}
