/*
 * Immutable value pairing a package and display name with a defaultOn flag.
 */
package com.cylavik.adcleaner.ui

data class AdItem(val pkg: String, val name: String, val defaultOn: Boolean)
