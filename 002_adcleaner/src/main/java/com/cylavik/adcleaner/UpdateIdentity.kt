/*
 * Compares a candidate package's identity with the installed one and returns the first failing
 * check.
 */
package com.cylavik.adcleaner

// 一个安装包的身份：包名、版本名、版本号、签名证书摘要。
data class UpdateIdentity(
    val packageName: String,
    val version: String,
    val code: Long,
    val signers: Set<String>
) {
    /** 说明为什么不该装这份安装包；返回 null 表示可以进系统安装界面 */
    fun rejection(candidate: UpdateIdentity, expected: String): String? = when {
        candidate.packageName != packageName -> "安装包不属于本 App"
        candidate.version != expected -> "安装包版本与更新清单不一致"
        candidate.code <= code -> "安装包不是更新版本"
        // An empty installed signer set always rejects, so two empty sets never match.
        signers.isEmpty() || candidate.signers != signers -> "安装包签名与当前 App 不一致"
        else -> null
    }
}
