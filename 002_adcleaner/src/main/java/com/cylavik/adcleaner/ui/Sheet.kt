/*
 * Lists the sheets the UI can show: four carry no data, Feedback carries a kind and diagnostic
 * text, and Report carries a JSON payload.
 */
package com.cylavik.adcleaner.ui

import org.json.JSONObject

// ── Sheets ──────────────────────────────────────────────────────────────
sealed interface Sheet {
    data object More : Sheet
    data object Restore : Sheet
    data object Update : Sheet
    data object Log : Sheet
    data class Feedback(val kind: String, val diag: String) : Sheet
    data class Report(val payload: JSONObject) : Sheet
}
