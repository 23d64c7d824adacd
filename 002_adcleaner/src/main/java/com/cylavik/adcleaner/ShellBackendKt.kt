@file:JvmName("ShellBackendKt")

package com.cylavik.adcleaner

/**
 * 没准备好就先连一次，连不上就抛 [ShellUnavailable]，连上了再 [open]。
 */
@Throws(ShellUnavailable::class)
fun <T> openWhenReady(
    ready: Boolean,
    connect: () -> Boolean,
    open: () -> T,
): T {
    // connect runs only when not ready. On failure, open is never called.
    if (!ready && !connect())
        throw ShellUnavailable(ShellBackend.NO_WIRELESS)
    return open()
}
