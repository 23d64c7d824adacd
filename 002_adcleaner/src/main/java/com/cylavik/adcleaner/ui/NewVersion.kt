/*
 * Holds a version string and the URL that goes with it.
 */
package com.cylavik.adcleaner.ui

data class NewVersion(val version: String, val url: String)
