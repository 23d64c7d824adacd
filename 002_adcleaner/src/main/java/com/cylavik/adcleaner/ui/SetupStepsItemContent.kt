package com.cylavik.adcleaner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * items supplies each row, steps only the total count, and at the current step index.
 */
private class SetupStepsItemContent(
    private val items: List<SetupStep>,
    private val steps: List<SetupStep>,
    private val at: Int,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val step = items[index]
        // 当前步骤之前的已完成，等于当前索引的为进行中
        SetupRow(index, steps.size, step, index < at, index == at)
    }
}
