package com.cylavik.adcleaner.ui

/**
 * Forwards each invocation to the held AppModel's copyDiagnostics, acting as a no-argument
 * callback.
 */
class DoneScreenCopyDiagnostics(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() { receiver.copyDiagnostics() }
}
