/*
 * Holds a scan's state as one of Loading, Ready with notes, or Failed with a message and detail.
 */
package com.cylavik.adcleaner.ui

sealed interface ScanState {
    /** 扫描进行中。 */
    data object Loading : ScanState
    /** 扫描完成。 */
    data class Ready(val notes: List<String>) : ScanState
    /** 扫描失败。 */
    data class Failed(val message: String, val detail: String) : ScanState
}
