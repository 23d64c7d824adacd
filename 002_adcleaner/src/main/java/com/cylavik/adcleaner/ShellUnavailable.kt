package com.cylavik.adcleaner

import java.io.IOException

/**
 * 命令服务不可用。
 * text 是原样给用户看的提示。
 */
class ShellUnavailable(val text: String) : IOException(text)
