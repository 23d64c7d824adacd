/*
 * Groups channels under a label with a live count of checked ones.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue

class ChannelGroup(val label: String, val channels: List<Channel>) {
    /**
     * Recounts only when a checked state read here changes.
     */
    val selected by derivedStateOf { channels.count { it.checked } }
}
