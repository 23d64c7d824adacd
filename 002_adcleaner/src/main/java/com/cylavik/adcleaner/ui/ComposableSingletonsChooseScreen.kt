/*
 * Builds fixed composable lambdas for the choose screen: its title, icons, button labels, section
 * headers, a scanning row and an empty-list message. Each property is created once when the object
 * initialises, so every use gets the same lambda instance. The receiver type shows where a lambda
 * can be called: RowScope ones fit row-based content such as button labels, and LazyItemScope ones
 * fit lazy list items. None of them takes parameters or reads state, so what they show depends
 * only on the theme and resources.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cylavik.adcleaner.R

/** Composable lambdas shared by the choose screen. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
internal object ComposableSingletonsChooseScreen {
    /**
     * headlineMediumEmphasized belongs to the expressive typography, and LoadingIndicator is also
     * an expressive API, so the object opts into ExperimentalMaterial3ExpressiveApi.
     */
    internal val titleText: @Composable () -> Unit =
        {
            Text(
                text = "确认关闭哪些",
                style = MaterialTheme.typography.headlineMediumEmphasized
            )
        }

    internal val backIcon: @Composable () -> Unit =
        {
            Glyph(R.drawable.ic_arrow_back, contentDescription = "返回")
        }

    /**
     * ButtonDefaults.MinHeight and the refresh drawable are handed to ButtonLabel together with
     * the label text.
     */
    internal val restartScanLabel: @Composable RowScope.() -> Unit =
        {
            ButtonLabel("重新检测", ButtonDefaults.MinHeight, R.drawable.ic_refresh)
        }

    internal val appAdSwitchesTitle: @Composable LazyItemScope.() -> Unit =
        {
            SectionTitle("App 里的广告开关")
        }

    internal val selectAllText: @Composable RowScope.() -> Unit =
        {
            Text("全选")
        }

    internal val selectNoneText: @Composable RowScope.() -> Unit =
        {
            Text("全不选")
        }

    /**
     * The rescan icon uses the same refresh drawable as restartScanLabel but has its own
     * contentDescription.
     */
    internal val rescanIcon: @Composable () -> Unit =
        {
            Glyph(R.drawable.ic_refresh, contentDescription = "重新扫描")
        }

    /**
     * fillMaxWidth comes before padding, so the row spans the full width while its contents sit
     * 16dp in from each edge, with a 32dp indicator and a 12dp gap before the label.
     */
    internal val scanningRow: @Composable () -> Unit =
        {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    LoadingIndicator(Modifier.size(32.dp))
                    Spacer(Modifier.width(12.dp))
                    Text("正在扫描", style = MaterialTheme.typography.bodyLarge)
                }
            )
        }

    internal val copyDiagnosticsText: @Composable RowScope.() -> Unit =
        {
            Text("复制完整诊断")
        }

    /**
     * This message, which says no marketing channels are enabled yet and suggests scanning again
     * later, carries its own 16dp padding.
     */
    internal val noChannelsText: @Composable () -> Unit =
        {
            Text(
                text = "没有开着的营销渠道。App 可能还没创建渠道，用一阵再扫。",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }

    /**
     * The 16dp spacer above this title separates it from the items before it, which
     * appAdSwitchesTitle does not add.
     */
    internal val quickAppTitle: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
            SectionTitle("快应用")
        }

    internal val adComponentsTitle: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
            SectionTitle("广告组件")
        }

    /**
     * Unlike backIcon and rescanIcon, this Glyph is given no contentDescription.
     */
    internal val phoneIcon: @Composable () -> Unit =
        {
            Glyph(R.drawable.ic_smartphone)
        }

    internal val checkScreenReaderText: @Composable () -> Unit =
        {
            Text(text = "检查读屏连接")
        }

    /**
     * Sizing to FilterChipDefaults.IconSize keeps the check icon at the filter chip's standard
     * icon size.
     */
    internal val chipCheckIcon: @Composable () -> Unit =
        {
            Glyph(
                R.drawable.ic_check,
                Modifier.size(FilterChipDefaults.IconSize)
            )
        }

    internal val openInNewIcon: @Composable () -> Unit =
        {
            Glyph(R.drawable.ic_open_in_new)
        }
}
