@file:JvmName("ShellKt")

package com.cylavik.adcleaner

/** [ShellUnavailable] 的提示文字原样返回，其他异常加上前缀。 */
fun failureText(e: Throwable): String =
    (e as? ShellUnavailable)?.text ?: "命令服务不可用：$e"
