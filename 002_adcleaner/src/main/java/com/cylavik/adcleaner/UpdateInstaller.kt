/*
 * Installs a downloaded update only after checks: the file must be an .apk directly inside
 * filesDir/data/updates, and its package name, version and signer digests must match the running
 * app. Without install permission it opens the unknown-sources settings page instead, and it
 * returns a JSON string holding a message or an error.
 */
package com.cylavik.adcleaner

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// 校验下载好的更新包与当前 App 是否匹配，再打开系统安装界面。
object UpdateInstaller {
    private fun identity(info: PackageInfo): UpdateIdentity {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners.orEmpty()
        } else {
            @Suppress("DEPRECATION") info.signatures.orEmpty()
        }
        // Each certificate becomes a lowercase hex SHA-256 digest, so byte 0x0A gives "0a"; the
        // masking keeps negative bytes from sign-extending.
        val signers = signatures.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        }.toSet()
        @Suppress("DEPRECATION")
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        return UpdateIdentity(info.packageName, info.versionName.orEmpty(), code, signers)
    }

    fun install(context: Context, path: String, version: String): String {
        return try {
            val apk = File(path).canonicalFile
            val root = File(context.filesDir, "data/updates").canonicalFile
            // Canonical paths resolve symlinks and "..", so updates/../x.apk fails the parent
            // check; nested subfolders fail too.
            require(apk.parentFile == root && apk.isFile && apk.extension == "apk") { "更新文件不在本 App 的更新目录里" }

            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            val pm = context.packageManager
            val installed = identity(pm.getPackageInfo(context.packageName, flags))
            val archive = pm.getPackageArchiveInfo(apk.path, flags)
                ?: error("无法读取 APK，请重新下载")
            // error() throws the rejection text, which the catch below puts in the JSON error
            // field.
            installed.rejection(identity(archive), version)?.let(::error)

            var next: Intent
            val message: String
            if (!pm.canRequestPackageInstalls()) {
                next = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                message = "请在系统页面允许本 App 安装应用，回来后再点「安装更新」"
            } else {
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
                next = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                message = "请在系统页面确认更新；如果取消，可以再次点「安装更新」"
            }
            // 在主线程打开系统页面，最多等 5 秒。
            val task = FutureTask { context.startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            // When already on the main thread the task runs inline, since posting it and then
            // blocking on get would stall that same looper until the timeout.
            if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
            task.get(5, TimeUnit.SECONDS)
            JSONObject().put("message", message).toString()
        } catch (e: Exception) {
            // task.get wraps a startActivity failure in ExecutionException, so the cause's message
            // is preferred over the wrapper's.
            JSONObject().put("error", e.cause?.message ?: e.message ?: "无法打开系统安装界面").toString()
        }
    }
}
