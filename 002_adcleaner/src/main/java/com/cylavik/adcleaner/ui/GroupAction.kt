package com.cylavik.adcleaner.ui

/** 一枚分组动作：文字、可选图标、可用 / 描边状态与点击回调。 */
data class GroupAction(
    val text: String,
    val icon: Int?,
    val enabled: Boolean = true,
    val outlined: Boolean = false,
    val onClick: () -> Unit,
)
