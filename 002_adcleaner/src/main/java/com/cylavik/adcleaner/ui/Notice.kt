/*
 * Message content with a confirm label, an optional confirm action and an optional dismiss label.
 */
package com.cylavik.adcleaner.ui

data class Notice(
    val title: String,
    val text: String = "",
    val detail: String = "", // 补充说明文本
    val confirm: String = "好",
    val onConfirm: (() -> Unit)? = null,
    val dismiss: String? = null,
)
