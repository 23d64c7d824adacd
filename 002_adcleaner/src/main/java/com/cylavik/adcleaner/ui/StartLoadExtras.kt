package com.cylavik.adcleaner.ui

private class StartLoadExtras(private val model: AppModel) {
    /**
     * Each invoke starts a new loadExtras run; nothing prevents overlapping calls.
     */
    suspend operator fun invoke() = model.loadExtras()
}
