package com.cylavik.adcleaner.ui

import org.json.JSONObject

private class SendFeedback(
    private val model: AppModel,
    private val kind: String,
    private val text: String,
    private val diag: String,
    private val done: (Boolean) -> Unit,
) {
    /**
     * Any failure, including a result that is not a JSONObject, reports false. done always runs
     * exactly once.
     */
    suspend operator fun invoke() = done(runCatching {
        (model.backend.call("view.send_feedback", kind, text, diag) as JSONObject).optBoolean("trimmed")
    }.getOrDefault(false))
}
