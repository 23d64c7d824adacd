package com.cylavik.adcleaner.ui

/**
 * Text to show, plus a flag marking it as needing attention.
 */
internal data class RunStatus(val text: String, val attention: Boolean)
