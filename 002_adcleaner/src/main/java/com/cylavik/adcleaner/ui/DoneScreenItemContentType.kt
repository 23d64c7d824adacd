package com.cylavik.adcleaner.ui

class DoneScreenItemContentType(private val items: List<StepResult>) : Function1<Int, Any?> {
    // No content type: the item is only looked up, null is returned.
    override fun invoke(i: Int): Any? {
        // An out-of-range i still throws here before null is returned.
        items[i]
        return null
    }
}
