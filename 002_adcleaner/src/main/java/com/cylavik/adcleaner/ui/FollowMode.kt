/*
 * Callable wrapper that suspends in AppModel.watchMode on each invocation.
 */
package com.cylavik.adcleaner.ui

private class FollowMode(private val model: AppModel) {
    suspend operator fun invoke() = model.watchMode()
}
