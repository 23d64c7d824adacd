/*
 * Holds the outcome of one step, built from a JSON object by parse.
 */
package com.cylavik.adcleaner.ui

import org.json.JSONObject

data class StepResult(
    val title: String,
    val ok: Boolean,
    val sec: Int,
    val summary: String,
    val skipped: Boolean,
    val stopped: Boolean,
) {
    companion object {
        fun parse(o: JSONObject) = StepResult(
            o.text("title"),
            o.optInt("rc", -1) == 0,
            o.optInt("sec"),
            o.text("summary"),
            o.optBoolean("skipped"),
            o.optBoolean("stopped"),
        )
    }
}
