/*
 * One step of the setup guide; notice is null when absent.
 */
package com.cylavik.adcleaner.ui

data class SetupStep(
    val key: String, val title: String, val lines: List<String>,
    val note: String, val action: String, val notice: SetupNote?,
)
