/*
 * Draws one lazy-list row by fetching items[i] and handing it to ResultRow.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DoneScreenItemContent(
    private val items: List<StepResult>,
    private val run: RunProgress
) {
    @Composable
    fun content(scope: LazyItemScope, i: Int) {
        val r = items[i]
        // The total passed is run.results.size, not items.size.
        ResultRow(i, run.results.size, r)
    }
}
