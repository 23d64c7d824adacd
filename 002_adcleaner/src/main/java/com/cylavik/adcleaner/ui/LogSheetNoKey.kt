/*
 * Ignores its argument and returns null for any value.
 */
package com.cylavik.adcleaner.ui

object LogSheetNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
