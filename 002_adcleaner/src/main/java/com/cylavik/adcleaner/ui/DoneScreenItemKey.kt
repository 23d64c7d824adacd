/*
 * Builds a lazy-list item key by passing index i and items[i] to the supplied key function.
 */
package com.cylavik.adcleaner.ui

class DoneScreenItemKey(
        private val key: (Int, StepResult) -> Any,
        private val items: List<StepResult>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
