package com.cylavik.adcleaner.ui

/**
 * Forwards each invocation to the held AppModel's oneTap, acting as a no-argument callback.
 */
class DoneScreenOneTap(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() { receiver.oneTap() }
}
