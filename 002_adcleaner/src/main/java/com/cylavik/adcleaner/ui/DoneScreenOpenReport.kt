package com.cylavik.adcleaner.ui

/**
 * Forwards each invocation to the held AppModel's openReport, acting as a no-argument callback.
 */
class DoneScreenOpenReport(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() { receiver.openReport() }
}
