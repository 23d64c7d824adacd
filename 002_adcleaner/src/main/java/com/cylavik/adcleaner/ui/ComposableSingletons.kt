/*
 * Holds fixed composable lambdas in one singleton object, so callers can pass the same empty or
 * fixed-content slot instances instead of building a new lambda at each call site.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonGroupMenuState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cylavik.adcleaner.R

internal object ComposableSingletons {
    // Empty content slots
    val emptyContent: @Composable () -> Unit = { }
    /**
     * Both menu slots take the ButtonGroupMenuState and ignore it.
     */
    val emptyMenuContent: @Composable (ButtonGroupMenuState) -> Unit = { }
    val emptyOverflowMenuContent: @Composable (ButtonGroupMenuState) -> Unit = { }
    val emptyBadgeContent: @Composable BoxScope.() -> Unit = { }

    val oneTimeText: @Composable () -> Unit = { Text(text = "只做一次，约 1 分钟") }
    /**
     * The heading takes the emphasized display-small style from the current MaterialTheme.
     */
    val firstStepsText: @Composable () -> Unit = { Text(text = "先做 3 个设置", style = MaterialTheme.typography.displaySmallEmphasized) }
    val moreIcon: @Composable () -> Unit = { Glyph(id = R.drawable.ic_more_horiz, contentDescription = "更多") }
    val shizukuText: @Composable RowScope.() -> Unit = { Text(text = "改用 Shizuku") }
    /**
     * The badge icon is fixed at 64 dp and passes no content description.
     */
    val shieldBadge: @Composable BoxScope.() -> Unit = { Glyph(id = R.drawable.ic_shield, modifier = Modifier.size(64.dp)) }
}
