package com.cylavik.adcleaner.ui

/**
 * Forwards each invocation to the held AppModel's goHomeNow, acting as a no-argument callback.
 */
class PrepareScreenGoHomeNow(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() { receiver.goHomeNow() }
}
