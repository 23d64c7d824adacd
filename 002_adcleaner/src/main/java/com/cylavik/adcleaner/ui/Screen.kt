/*
 * Lists the app's screens as a sealed set, so a when over Screen can cover every case; Setup,
 * Prepare, Done and Failed carry data, the rest are singletons.
 */
package com.cylavik.adcleaner.ui

sealed interface Screen {
    data object Boot : Screen
    data object Home : Screen
    data class Setup(val state: String) : Screen
    data class Prepare(val at: Int) : Screen
    data object Run : Screen
    data class Done(val run: RunProgress) : Screen
    data class Failed(val reason: String) : Screen
    data object Choose : Screen
}
