package com.cylavik.adcleaner.ui

/**
 * run is invoked with HostActions as its receiver to perform the action.
 */
private data class StatusCopy(
    val title: String,
    val text: String,
    val action: String,
    val run: HostActions.() -> Unit,
)
