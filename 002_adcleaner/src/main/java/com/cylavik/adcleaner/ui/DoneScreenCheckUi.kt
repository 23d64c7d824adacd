/*
 * Forwards each invocation to the held AppModel's checkUi, acting as a no-argument callback.
 */
package com.cylavik.adcleaner.ui

class DoneScreenCheckUi(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() { receiver.checkUi() }
}
