package com.cylavik.adcleaner.ui

/**
 * Forwards each invocation to AppModel.oneTap, the same action as DoneScreenOneTap.
 */
class DoneScreenOneTapAgain(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() { receiver.oneTap() }
}
