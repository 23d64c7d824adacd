/*
 * Every item gets a null type, but items[index] still throws for a bad index.
 */
package com.cylavik.adcleaner.ui

private class SetupStepsItemType(private val items: List<SetupStep>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
