package com.cylavik.adcleaner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cylavik.adcleaner.R

// Shared composable lambdas for the sheets, created once and keyed by group id.
internal object `ComposableSingletons$SheetsKt` {

	/**
	 * The first argument is the group key and must stay distinct from every other key here. The
	 * false flag leaves the lambda untracked, which holds because no body in this object reads
	 * state or captures values. That is why a single shared instance can serve every call.
	 */
	internal val `lambda$1340751354`: @Composable () -> Unit = composableLambdaInstance(
1340751354, false
	) @Composable {
		Glyph(R.drawable.ic_system_update)
	} as @Composable () -> Unit

	internal val `lambda$-1240559566`: @Composable () -> Unit = composableLambdaInstance(
-1240559566, false
	) @Composable {
		Glyph(R.drawable.ic_history)
	} as @Composable () -> Unit

	internal val `lambda$1567039194`: @Composable () -> Unit = composableLambdaInstance(
1567039194, false
	) @Composable {
		Text("还原改动")
	} as @Composable () -> Unit

	internal val `lambda$-1953301655`: @Composable () -> Unit = composableLambdaInstance(
-1953301655, false
	) @Composable {
		Glyph(R.drawable.ic_chat_bubble)
	} as @Composable () -> Unit

	internal val `lambda$-1090355183`: @Composable () -> Unit = composableLambdaInstance(
-1090355183, false
	) @Composable {
		Text("反馈问题")
	} as @Composable () -> Unit

	internal val `lambda$-1374535510`: @Composable () -> Unit = composableLambdaInstance(
-1374535510, false
	) @Composable {
		Glyph(R.drawable.ic_menu_book)
	} as @Composable () -> Unit

	internal val `lambda$336115337`: @Composable () -> Unit = composableLambdaInstance(
336115337, false
	) @Composable {
		Glyph(R.drawable.ic_open_in_new)
	} as @Composable () -> Unit

	internal val `lambda$-511589038`: @Composable () -> Unit = composableLambdaInstance(
-511589038, false
	) @Composable {
		Text("使用说明")
	} as @Composable () -> Unit

	/**
	 * A RowScope receiver lets this serve as the content of a row-based slot. The same applies to
	 * the other RowScope lambdas below.
	 */
	internal val `lambda$1903759098`: @Composable RowScope.() -> Unit = composableLambdaInstance(
1903759098, false,
	@Composable fun RowScope.() {

		Text("安装更新")
	}) as @Composable RowScope.() -> Unit

	internal val `lambda$-370646877`: @Composable RowScope.() -> Unit = composableLambdaInstance(
-370646877, false,
	@Composable fun RowScope.() {
		Text("下载更新")
	}) as @Composable RowScope.() -> Unit

	internal val `lambda$-34013122`: @Composable RowScope.() -> Unit = composableLambdaInstance(
-34013122, false,
	@Composable fun RowScope.() {
		Text("取消下载")
	}) as @Composable RowScope.() -> Unit

	internal val `lambda$-442036737`: @Composable RowScope.() -> Unit = composableLambdaInstance(
-442036737, false,
	@Composable fun RowScope.() {

		Text("重新检查")
	}) as @Composable RowScope.() -> Unit

	internal val `lambda$-949860721`: @Composable AnimatedVisibilityScope.() -> Unit = composableLambdaInstance(
-949860721, false,
	@Composable fun AnimatedVisibilityScope.() {

		// With no progress value this indicator runs indeterminate. It only appears while the
		// enclosing AnimatedVisibility is visible.
		LinearWavyProgressIndicator(
			modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
		)
	}) as @Composable AnimatedVisibilityScope.() -> Unit

	internal val `lambda$-61632342`: @Composable () -> Unit = composableLambdaInstance(
-61632342, false
	) @Composable {
		Text("发生了什么？你希望怎样？")
	} as @Composable () -> Unit

	internal val `lambda$1085931125`: @Composable () -> Unit = composableLambdaInstance(
1085931125, false
	) @Composable {
		// This text tells the user what the attached diagnostics contain, so it must be updated
		// whenever that content changes.
		Text(
			"版本、手机型号、执行结果和最近的日志。序列号已替换，不含应用列表和通知内容。"
		)
	} as @Composable () -> Unit

	internal val `lambda$-1377036662`: @Composable () -> Unit = composableLambdaInstance(
-1377036662, false
	) @Composable {
		Text("附带诊断信息")
	} as @Composable () -> Unit

	internal val `lambda$287763366`: @Composable RowScope.() -> Unit = composableLambdaInstance(
287763366, false,
	@Composable fun RowScope.() {
		Text("没有 GitHub 账号：上报错误日志")
	}) as @Composable RowScope.() -> Unit
}
