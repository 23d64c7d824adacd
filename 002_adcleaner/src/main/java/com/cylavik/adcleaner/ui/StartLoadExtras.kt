package com.cylavik.adcleaner.ui

private class StartLoadExtras(private val model: AppModel) {
    /**
     * Each invoke starts a new update check, which cancels the one before.
     */
    suspend operator fun invoke() = model.checkUpdates()
}
