package com.cylavik.adcleaner.ui

/**
 * Forwards each invocation to the held AppModel's retry, acting as a no-argument callback.
 */
class DoneScreenRetry(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() { receiver.retry() }
}
