package com.cylavik.adcleaner.ui

/** 本次运行模式。 */
enum class RunMode { Deciding, Background, Foreground }
