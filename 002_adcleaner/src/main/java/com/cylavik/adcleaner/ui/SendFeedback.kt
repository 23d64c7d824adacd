package com.cylavik.adcleaner.ui

private class SendFeedback(
    private val model: AppModel,
    private val kind: String,
    private val text: String,
    private val diag: String,
    private val done: (Boolean) -> Unit,
) {
    /**
     * Sends through AppModel.sendFeedback; done runs once with its result.
     */
    suspend operator fun invoke() = model.sendFeedback(kind, text, diag, done)
}
