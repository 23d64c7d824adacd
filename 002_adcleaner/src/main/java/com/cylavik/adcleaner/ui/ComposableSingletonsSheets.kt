package com.cylavik.adcleaner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cylavik.adcleaner.R

// Shared composable lambdas for the sheets, created once.
internal object ComposableSingletonsSheets {

	/**
	 * No body in this object reads state or captures values, so a single shared instance can serve
	 * every call.
	 */
	internal val systemUpdateIcon: @Composable () -> Unit = {
		Glyph(R.drawable.ic_system_update)
	}

	internal val historyIcon: @Composable () -> Unit = {
		Glyph(R.drawable.ic_history)
	}

	internal val restoreText: @Composable () -> Unit = {
		Text("还原改动")
	}

	internal val chatIcon: @Composable () -> Unit = {
		Glyph(R.drawable.ic_chat_bubble)
	}

	internal val feedbackText: @Composable () -> Unit = {
		Text("反馈问题")
	}

	internal val guideIcon: @Composable () -> Unit = {
		Glyph(R.drawable.ic_menu_book)
	}

	internal val openInNewIcon: @Composable () -> Unit = {
		Glyph(R.drawable.ic_open_in_new)
	}

	internal val guideText: @Composable () -> Unit = {
		Text("使用说明")
	}

	/**
	 * A RowScope receiver lets this serve as the content of a row-based slot. The same applies to
	 * the other RowScope lambdas below.
	 */
	internal val installUpdateText: @Composable RowScope.() -> Unit = {

		Text("安装更新")
	}

	internal val downloadUpdateText: @Composable RowScope.() -> Unit = {
		Text("下载更新")
	}

	internal val cancelDownloadText: @Composable RowScope.() -> Unit = {
		Text("取消下载")
	}

	internal val checkAgainText: @Composable RowScope.() -> Unit = {

		Text("重新检查")
	}

	internal val busyIndicator: @Composable AnimatedVisibilityScope.() -> Unit = {

		// With no progress value this indicator runs indeterminate. It only appears while the
		// enclosing AnimatedVisibility is visible.
		LinearWavyProgressIndicator(
			modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
		)
	}

	internal val feedbackLabel: @Composable () -> Unit = {
		Text("发生了什么？你希望怎样？")
	}

	internal val diagnosticsNoteText: @Composable () -> Unit = {
		// This text tells the user what the attached diagnostics contain, so it must be updated
		// whenever that content changes.
		Text(
			"版本、手机型号、执行结果和最近的日志。序列号已替换，不含应用列表和通知内容。"
		)
	}

	internal val attachDiagnosticsText: @Composable () -> Unit = {
		Text("附带诊断信息")
	}

	internal val reportWithoutAccountText: @Composable RowScope.() -> Unit = {
		Text("没有 GitHub 账号：上报错误日志")
	}
}
