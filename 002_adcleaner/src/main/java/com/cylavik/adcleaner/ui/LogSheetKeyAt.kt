/*
 * Turns a list index into a key by applying key to that item.
 */
package com.cylavik.adcleaner.ui

class LogSheetKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
