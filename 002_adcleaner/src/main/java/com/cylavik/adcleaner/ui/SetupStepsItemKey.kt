/*
 * Turns an index into a key by passing the index and items[index] to key.
 */
package com.cylavik.adcleaner.ui

private class SetupStepsItemKey(
    private val key: (index: Int, item: SetupStep) -> Any?,
    private val items: List<SetupStep>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
