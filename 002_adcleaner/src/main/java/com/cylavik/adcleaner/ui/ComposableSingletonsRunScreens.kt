/*
 * Holds fixed icon and label content for the run screens as top-level composable lambdas, so each
 * screen reuses the same instance instead of building a new lambda on every recomposition. Lambdas
 * with a RowScope receiver fit button content slots, and animatedTitle's AnimatedContentScope
 * receiver with a String matches an AnimatedContent content block.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.cylavik.adcleaner.R

/**
 * Only this glyph gets an explicit size, 18 dp.
 */
internal val checkIcon: @Composable () -> Unit = {
  Glyph(id = R.drawable.ic_check, modifier = Modifier.size(18.dp))
}

/**
 * The RowScope receiver lets it be passed straight as a button's content; retryButtonText and
 * homeButtonText work the same way.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = {
  Text(text = "取消")
}

/**
 * Same drawable as receiptIcon, but this one passes a content description ("detailed record"), so
 * it carries its own spoken label.
 */
internal val detailLogGlyph: @Composable () -> Unit = {
  Glyph(id = R.drawable.ic_receipt_long, contentDescription = "详细记录")
}

// Title announced politely to screen readers whenever it changes.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
internal val animatedTitle: @Composable AnimatedContentScope.(String) -> Unit = { title ->
      Text(
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        text = title,
        style = MaterialTheme.typography.titleLargeEmphasized,
        textAlign = TextAlign.Center,
        maxLines = 2
      )
    }

/**
 * Label: "check screen reader connection".
 */
internal val checkScreenReaderText: @Composable () -> Unit = {
  Text(text = "检查读屏连接")
}

internal val copyIcon: @Composable () -> Unit = {
  Glyph(id = R.drawable.ic_content_copy)
}

/**
 * Label: "copy full diagnostics".
 */
internal val copyDiagnosticsText: @Composable () -> Unit = {
  Text("复制完整诊断")
}

internal val developerModeIcon: @Composable () -> Unit = {
  Glyph(id = R.drawable.ic_developer_mode)
}

internal val disableDeveloperModeText: @Composable () -> Unit = {
  Text(text = "关闭开发者模式")
}

internal val uploadIcon: @Composable () -> Unit = {
  Glyph(id = R.drawable.ic_upload)
}

/**
 * Notice: no account is needed, and everything can be seen before sending.
 */
internal val noAccountNoticeText: @Composable () -> Unit = {
  Text("不需要账号，发送前可以看到全部内容")
}

internal val reportErrorLogText: @Composable () -> Unit = {
  Text("上报错误日志")
}

internal val bugReportIcon: @Composable () -> Unit = {
  Glyph(id = R.drawable.ic_bug_report)
}

internal val githubFeedbackText: @Composable () -> Unit = {
  Text("到 GitHub 反馈")
}

internal val receiptIcon: @Composable () -> Unit = {
  Glyph(id = R.drawable.ic_receipt_long)
}

internal val viewFullLogText: @Composable () -> Unit = {
  Text("查看完整日志")
}

/**
 * Label: "do it once more".
 */
internal val retryButtonText: @Composable RowScope.() -> Unit = {
  Text("再做一次")
}

internal val homeButtonText: @Composable RowScope.() -> Unit = {
  Text("回到首页")
}
