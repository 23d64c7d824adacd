package com.cylavik.adcleaner.ui

/**
 * Forwards each invocation to AppModel.goHomeNow, the same action as DoneScreenGoHomeNow.
 */
class DoneScreenGoHomeNowAgain(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() { receiver.goHomeNow() }
}
