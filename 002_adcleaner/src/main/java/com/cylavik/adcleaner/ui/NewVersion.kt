package com.cylavik.adcleaner.ui

/**
 * Holds the version string and url of an available update.
 */
internal data class NewVersion(val version: String, val url: String)
