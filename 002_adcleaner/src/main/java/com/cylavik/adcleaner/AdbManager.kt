/*
 * Supplies the RSA key, certificate and device name that libadb-android uses to authenticate to
 * the local adb daemon, plus helpers for finding and probing adb ports. One instance is created
 * lazily through get. Its init either loads a stored PKCS#8 key and DER certificate, or generates
 * and self-signs a new pair and writes both files, so a later process presents the same identity.
 * discover waits for an mDNS service of the given type on one of this device's addresses. alive,
 * wirelessOn and developerOn are independent checks that callers can combine before connecting.
 */
package com.cylavik.adcleaner

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateExtensions
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.KeyIdentifier
import android.sun.security.x509.PrivateKeyUsageExtension
import android.sun.security.x509.SubjectKeyIdentifierExtension
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * libadb-android 的连接管理器。
 *
 * 本地证书为自签名 X509（RSA 2048、SHA512withRSA），首次生成后把私钥和证书持久化到
 * filesDir/adb 下复用。
 */
class AdbManager private constructor(context: Context) : AbsAdbConnectionManager() {

    private val keyFile = File(context.filesDir, "adb/key.pk8")
    private val certFile = File(context.filesDir, "adb/cert.der")
    /**
     * Assigned once in init and returned unchanged by getPrivateKey and getCertificate.
     */
    private val keyPair: Pair<PrivateKey, Certificate>

    init {
        setApi(Build.VERSION.SDK_INT)
        setTimeout(10, TimeUnit.SECONDS)
        // Both files must exist for the stored identity to load; if only one exists, a new pair is
        // generated and both files are overwritten.
        keyPair = if (keyFile.exists() && certFile.exists()) {
            val priv = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            val cert = certFile.inputStream().use {
                CertificateFactory.getInstance("X.509").generateCertificate(it)
            }
            priv to cert
        } else {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048, SecureRandom())
            val pair = generator.generateKeyPair()
            val priv = pair.private
            val notBefore = Date()
            // 有效期约 100 年
            val notAfter = Date(System.currentTimeMillis() + 3153600000000L)
            val name = X500Name("CN=AndroidAdCleaner")
            val extensions = CertificateExtensions()
            extensions.set("SubjectKeyIdentifier",
                SubjectKeyIdentifierExtension(KeyIdentifier(pair.public).identifier))
            extensions.set("PrivateKeyUsage", PrivateKeyUsageExtension(notBefore, notAfter))
            val info = X509CertInfo()
            // X.509 stores the version zero-based, so 2 denotes v3, which the extensions set below
            // require.
            info.set("version", CertificateVersion(2))
            // Clearing the sign bit keeps the serial in the range 0 to 2147483647, so it is never
            // negative.
            info.set("serialNumber", CertificateSerialNumber(SecureRandom().nextInt() and 0x7fffffff))
            info.set("algorithmID", CertificateAlgorithmId(AlgorithmId.get("SHA512withRSA")))
            info.set("subject", CertificateSubjectName(name))
            info.set("key", CertificateX509Key(pair.public))
            info.set("validity", CertificateValidity(notBefore, notAfter))
            info.set("issuer", CertificateIssuerName(name))
            info.set("extensions", extensions)
            val cert = X509CertImpl(info)
            // Signing happens only after every info field is set, and cert.encoded below yields
            // the signed form.
            cert.sign(priv, "SHA512withRSA")
            keyFile.parentFile?.mkdirs()
            // The key is written before the cert; if the process stops between the two writes, the
            // check above regenerates both on the next start.
            keyFile.writeBytes(priv.encoded)
            certFile.writeBytes(cert.encoded)
            priv to cert
        }
    }

    override fun getPrivateKey(): PrivateKey = keyPair.first
    override fun getCertificate(): Certificate = keyPair.second
    override fun getDeviceName(): String = "肉呆去广告"

    companion object {
        @Volatile private var instance: AdbManager? = null

        /**
         * Double-checked locking on the volatile field; the context of any call after the first is
         * ignored.
         */
        fun get(context: Context): AdbManager =
            instance ?: synchronized(this) {
                instance ?: AdbManager(context.applicationContext).also { instance = it }
            }

        /**
         * 经 mDNS 按服务类型发现端口，[timeoutMs] 内没找到返回 -1。
         * [skip] 中的端口跳过不收。
         */
        fun discover(context: Context, type: String, timeoutMs: Long, skip: Set<Int> = emptySet()): Int {
            // Stays -1 unless a matching service arrives before the timeout.
            val found = AtomicInteger(-1)
            val latch = CountDownLatch(1)
            // 只收主机落在本机接口地址上的（拿不到本机地址时放行）、端口有效且不在 skip 中的结果。
            val self = localAddresses()
            val listener = AdbMdns(context, type) { host, port ->
                val ip = host?.hostAddress
                if (ip != null && (self.isEmpty() || ip in self) && port > 0 && port !in skip)
                    // The first match opens the latch, but another match arriving before stop can
                    // still replace the stored port.
                    found.set(port).also { latch.countDown() }
            }
            listener.start()
            try {
                // The boolean result is ignored; a timeout and a match both fall through to
                // reading found.
                latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            } finally {
                // Runs even when await throws InterruptedException, so the listener never outlives
                // the call.
                listener.stop()
            }
            return found.get()
        }

        /** 本机所有接口的地址；取不到时返回空集。 */
        private fun localAddresses(): Set<String> =
            try {
                // Any exception here yields an empty set, which makes discover accept services on
                // every host.
                java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                    .flatMap { java.util.Collections.list(it.inetAddresses) }
                    .mapNotNull { it.hostAddress }.toSet()
            } catch (_: Exception) { emptySet() }

        /** 127.0.0.1:[port] 能否在 500ms 内建立 TCP 连接。 */
        fun alive(port: Int): Boolean {
            try {
                java.net.Socket().use {
                    // Loopback only, with a 500 ms connect timeout; a refused connection, a
                    // timeout or any other exception returns false.
                    it.connect(java.net.InetSocketAddress("127.0.0.1", port), 500)
                }
                return true
            } catch (_: Exception) { return false }
        }

        /**
         * Reads a global setting that defaults to 0 when absent, so only an explicit 1 counts as
         * on.
         */
        fun wirelessOn(context: Context): Boolean =
            Settings.Global.getInt(context.contentResolver, "adb_wifi_enabled", 0) == 1

        fun developerOn(context: Context): Boolean =
            Settings.Global.getInt(context.contentResolver, "development_settings_enabled", 0) == 1
    }
}
