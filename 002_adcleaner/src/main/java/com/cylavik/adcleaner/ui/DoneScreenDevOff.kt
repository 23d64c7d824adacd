package com.cylavik.adcleaner.ui

/**
 * Forwards each invocation to the held AppModel's devOff, acting as a no-argument callback.
 */
class DoneScreenDevOff(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() { receiver.devOff() }
}
