package com.cylavik.adcleaner.ui

/** 清理结束后的收尾文案：标题 + 说明。 */
private data class DoneCopy(val title: String, val note: String)
