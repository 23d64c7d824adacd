/*
 * Draws the three run phases: a preparation checklist, a live progress screen and a result screen.
 * Each screen reads its state from `AppModel` (or from a `RunProgress` passed in) and changes it
 * only by calling model methods or by assigning `model.sheet` and `model.notice`. `RunScreen`
 * turns `model.progress` into a wavy progress ring, a per-step hero shape, a step counter and a
 * status pill chosen by `runStatus`. `DoneScreen` chooses its title, note, colours, glyph and
 * buttons from `run.outcome`. `ResultRow` draws one `StepResult` row and is reachable from outside
 * this file.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import com.cylavik.adcleaner.R

// ── Preparing ─────────────────────────────────────────────────────────

private val PrepareItems = listOf("检测手机型号和系统", "扫描营销通知")

/**
 * `at` is the index of the preparation step now in progress. Rows before it are done, the row at
 * it is active, and later rows are pending. For example, with `at = 1` the first row shows a check
 * badge and the second shows a spinner. With `at >= 2` both rows are checked, and with a negative
 * `at` both show their 1-based number.
 */
@Composable
fun PrepareScreen(model: AppModel, at: Int) {
    val c = MaterialTheme.colorScheme
    // The hero lambda gets the space available to it. The circle takes half the width but keeps
    // 88dp of height free for the spacer and heading below it. For example, 400dp × 260dp gives
    // min(200dp, 172dp) = 172dp.
    HeroPage(
        hero = { maxWidth, maxHeight ->
            val heroSize = min(maxWidth * 0.5f, maxHeight - 88.dp)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Hero(
                    polygon = MaterialShapes.Circle,
                    color = c.primaryContainer,
                    modifier = Modifier.size(heroSize),
                ) {
                    // The spinner is 0.72 of the circle, so it stays inside the circle's outline.
                    LoadingIndicator(
                        modifier = Modifier.size(heroSize * 0.72f),
                        color = c.onPrimaryContainer,
                    )
                }
                Spacer(Modifier.height(20.dp))
                Text("正在准备", style = MaterialTheme.typography.headlineMediumEmphasized)
            }
        },
    ) {
        // Each row passes its index and the list size to `segmentedShapes`, so the row's corner
        // shape depends on where it sits in the group.
        Segments {
            PrepareItems.forEachIndexed { i, text ->
                val done = i < at
                val active = i == at
                SegmentedListItem(
                    shapes = ListItemDefaults.segmentedShapes(i, PrepareItems.size),
                    leadingContent = {
                        ShapeBadge(
                            polygon = if (done) MaterialShapes.Sunny else MaterialShapes.Circle,
                            color = if (done) c.tertiary else c.surfaceContainerHighest,
                            modifier = Modifier.size(32.dp),
                        ) {
                            // `done` and `active` cannot both hold for one row, so at most one
                            // branch applies. A pending row shows its 1-based position.
                            when {
                                done ->
                                    CompositionLocalProvider(LocalContentColor provides c.onTertiary) {
                                        // `onTertiary` is provided so the check glyph contrasts
                                        // with the tertiary badge drawn behind it.
                                        Glyph(R.drawable.ic_check, Modifier.size(18.dp))
                                    }
                                active -> LoadingIndicator(Modifier.size(28.dp))
                                else ->
                                    Text(
                                        "${i + 1}",
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                            }
                        }
                    },
                ) {
                    // Only the active step's title uses the emphasized style, which marks where
                    // preparation currently is.
                    Text(
                        text,
                        style =
                            if (active) MaterialTheme.typography.titleMediumEmphasized
                            else MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
        // The fixed 64dp box centres the cancel button and gives it a constant height under the
        // list.
        Box(Modifier.fillMaxWidth().height(64.dp), contentAlignment = Alignment.Center) {
            TextButton(
                onClick = model::goHomeNow,
                shapes = ButtonDefaults.shapes(),
            ) {
                Text("取消")
            }
        }
    }
}

// ── Running ───────────────────────────────────────────────────────────

private val RunShapes by lazy {
    // There are ten shapes. The hero picks one by step index modulo the list size, so the shape
    // changes with every step and the cycle repeats after the tenth.
    listOf(
        MaterialShapes.Cookie9Sided,
        MaterialShapes.Clover4Leaf,
        MaterialShapes.Cookie6Sided,
        MaterialShapes.Pentagon,
        MaterialShapes.Cookie7Sided,
        MaterialShapes.Gem,
        MaterialShapes.SoftBoom,
        MaterialShapes.Puffy,
        MaterialShapes.Cookie12Sided,
        MaterialShapes.Flower,
    )
}

/**
 * Recomposes from `model.progress` on every change. The step index drives the ring, the shape and
 * the counter, while `pause`, `stalled`, `cancel` and `running` drive the colours, the wave, the
 * status text and which buttons are enabled.
 */
@Composable
fun RunScreen(model: AppModel) {
    val p = model.progress
    val c = MaterialTheme.colorScheme
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current

    // The effect is keyed on the step index, so it runs on first composition and again on each
    // index change. The tick fires only once the index passes 1, so the start of the first step
    // stays silent.
    LaunchedEffect(p.idx) {
        if (p.idx > 1) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    }
    // True while a pause is requested or progress has stalled. It flattens the wave, greys the
    // hero and stops its spin, so the screen signals that the user must act.
    val needsMe = p.pause || p.stalled > 0
    // The key is the boolean, not the stall length. The reject buzz therefore fires once when a
    // stall begins, not on every second it grows. Returning to zero reruns the effect, which then
    // does nothing.
    LaunchedEffect(p.stalled > 0) {
        if (p.stalled > 0) haptics.performHapticFeedback(HapticFeedbackType.Reject)
    }

    HeroPage(
        header = {
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Opens the log sheet by assigning `model.sheet` directly. The run itself keeps
                // going.
                IconButton(
                    onClick = { model.sheet = Sheet.Log },
                    shapes = IconButtonDefaults.shapes(),
                ) {
                    Glyph(R.drawable.ic_build, Modifier.size(24.dp))
                }
            }
        },
        hero = { maxWidth, maxHeight ->
            val heroSize = min(maxWidth * 0.82f, maxHeight - 152.dp)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The ring and the hero are stacked on one centre. The ring is capped at 82% of
                // the width and at the height minus 152dp, which leaves room for the texts below.
                // The hero is 0.72 of the ring, so it sits inside it.
                Box(contentAlignment = Alignment.Center) {
                    // The indicator stroke and the track stroke are built with equal values: 10dp
                    // converted to pixels with the current density, with round caps.
                    val stroke = Stroke(with(density) { 10.dp.toPx() }, cap = StrokeCap.Round)
                    val trackStroke = Stroke(with(density) { 10.dp.toPx() }, cap = StrokeCap.Round)
                    // A step still running counts as half done. For example, `idx = 3` and `total
                    // = 10` give 0.25 while running and 0.30 otherwise. A zero total gives 0.
                    // `coerceIn` clamps an index below zero or above the total.
                    val fraction by animateFloatAsState(
                        targetValue =
                            if (p.total > 0) {
                                ((p.idx - if (p.running) 0.5f else 0f) / p.total)
                                    .coerceIn(0f, 1f)
                            } else 0f,
                        animationSpec = WavyProgressIndicatorDefaults.ProgressAnimationSpec,
                    )
                    // The lambda is rebuilt only when `needsMe` flips. While the user is needed it
                    // returns zero amplitude, so the ring turns into a flat arc.
                    val amplitude = remember(needsMe) {
                        { x: Float -> if (needsMe) 0f else WavyProgressIndicatorDefaults.indicatorAmplitude(x) }
                    }
                    // With a known total the ring is determinate and follows the animated
                    // fraction. Otherwise the progress-less overload is used.
                    if (p.total > 0) {
                        CircularWavyProgressIndicator(
                            progress = { fraction },
                            modifier = Modifier.size(heroSize),
                            stroke = stroke,
                            trackStroke = trackStroke,
                            amplitude = amplitude,
                            wavelength = 44.dp,
                        )
                    } else {
                        CircularWavyProgressIndicator(
                            modifier = Modifier.size(heroSize),
                            stroke = stroke,
                            trackStroke = trackStroke,
                            wavelength = 44.dp,
                        )
                    }
                    // `coerceAtLeast(0)` keeps the list index non-negative, because Kotlin's `%`
                    // keeps the sign of a negative left operand.
                    Hero(
                        polygon = RunShapes[p.idx.coerceAtLeast(0) % RunShapes.size],
                        color =
                            if (needsMe) c.surfaceContainerHighest else c.primaryContainer,
                        modifier = Modifier.size(heroSize * 0.72f),
                        spin = !needsMe,
                    ) {
                        // `StepCounter` draws nothing while the total is zero, so the
                        // indeterminate ring has an empty centre.
                        StepCounter(p)
                    }
                }
                Spacer(Modifier.height(16.dp))

                val spec = MaterialTheme.motionScheme.defaultSpatialSpec<IntOffset>()
                // An empty title is replaced by the placeholder text. On each title change, the
                // new title slides up from half its height below while the old one slides up and
                // out.
                AnimatedContent(
                    targetState = p.title.ifEmpty { "准备中" },
                    transitionSpec = {
                        (slideInVertically(spec) { it / 2 } + fadeIn()) togetherWith
                            (slideOutVertically(spec) { -it / 2 } +
                                fadeOut())
                    },
                    label = "step",
                ) { title ->
                    Text(title, style = MaterialTheme.typography.titleLargeEmphasized)
                }
                Spacer(Modifier.height(6.dp))
                // The "tnum" font feature selects tabular digits, so the elapsed time keeps a
                // constant width as it ticks.
                Text(
                    formatDuration(p.sec),
                    style =
                        MaterialTheme.typography.bodyLarge.merge(TextStyle(fontFeatureSettings = "tnum")),
                    color = c.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                // `runStatus` picks both the text and the `attention` flag. The flag decides
                // between the tertiary pill colours and the neutral ones.
                val status = runStatus(p, model.runMode)
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color =
                        if (status.attention) c.tertiaryContainer else c.surfaceContainerHigh,
                    contentColor =
                        if (status.attention) c.onTertiaryContainer else c.onSurfaceVariant,
                ) {
                    Text(
                        status.text,
                        modifier =
                            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.labelLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        },
        footer = {
            ActionPair(
                GroupAction(
                    text = if (p.pause) "继续" else "暂停",
                    icon = if (p.pause) R.drawable.ic_play_arrow else R.drawable.ic_pause,
                    enabled = p.running && !p.cancel,
                    onClick = { model.togglePause() },
                ),
                GroupAction(
                    text = "停止",
                    icon = R.drawable.ic_stop,
                    enabled = !p.cancel,
                    outlined = true,
                    onClick = { model.stopRun() },
                ),
            )
            Spacer(Modifier.height(16.dp))
        },
    )
}

/**
 * `attention` marks states where the user should notice the message or keep off the phone.
 */
private data class RunStatus(
    val text: String,
    val attention: Boolean,
)

/**
 * The first matching branch wins, so cancelling outranks a stall, a stall outranks either pause
 * flag, and the pause flags outrank the run mode. `paused` is checked before `pause`. When `pause`
 * is set but `paused` is not, the "pausing, don't touch the phone" text is shown. Any other
 * `RunMode` falls through to the starting text.
 */
private fun runStatus(run: RunProgress, mode: RunMode): RunStatus =
    when {
        run.cancel -> RunStatus("正在停止", true)
        /**
         * `run.stalled` is formatted as a duration, so the message tells how long no progress has
         * been made.
         */
        run.stalled > 0 ->
            RunStatus(
                "已经 ${formatDuration(run.stalled)}没有进展，可能卡住了。可以停止后重新开始",
                true,
            )
        run.paused -> RunStatus("已暂停，可以用手机", false)
        run.pause -> RunStatus("正在暂停，先别碰手机", true)
        mode == RunMode.Background -> RunStatus("在后台屏上进行，可以照常用手机", false)
        mode == RunMode.Foreground -> RunStatus("要借用当前屏幕，请不要碰手机", true)
        else -> RunStatus("正在开始", false)
    }

/**
 * Draws the count as "3 / 10". The index uses the large display style, and the " / total" part
 * takes `titleLarge`'s size and weight. Both styles are read before the early return for a zero
 * total.
 */
@Composable
private fun StepCounter(p: RunProgress) {
    val big = MaterialTheme.typography.displayLargeEmphasized
    val small = MaterialTheme.typography.titleLarge
    if (p.total == 0) return
    Text(
        text =
            buildAnnotatedString {
                append("${p.idx}")
                withStyle(SpanStyle(fontSize = small.fontSize, fontWeight = small.fontWeight)) {
                    append(" / ${p.total}")
                }
            },
        style = big.merge(TextStyle(fontFeatureSettings = "tnum")),
    )
}

// ── Done ──────────────────────────────────────────────────────────────

private data class DoneCopy(val title: String, val note: String)

/**
 * The `when` covers every `Outcome` case. The note is shown only when there are results to back
 * it.
 */
private fun doneCopy(p: RunProgress): DoneCopy =
    when (p.outcome) {
        Outcome.Ok ->
            DoneCopy(
                "完成",
                "去负一屏、应用商店、浏览器看一眼，确认功能正常。",
            )
        Outcome.Failed ->
            DoneCopy(
                "有步骤没成功",
                "成功的改动已经生效，可以重新开始。",
            )
        Outcome.Stopped ->
            DoneCopy(
                "已停止",
                "已经关掉的不会变回去，可以重新开始。",
            )
    }

/**
 * Takes the finished `RunProgress` as its own parameter, separately from `model`.
 */
@Composable
fun DoneScreen(model: AppModel, run: RunProgress, host: HostActions) {
    val c = MaterialTheme.colorScheme
    val haptics = LocalHapticFeedback.current
    val copy = doneCopy(run)

    // `remember` keeps the scale across recompositions. `LaunchedEffect(Unit)` runs once each time
    // this screen enters composition: it buzzes (reject on failure, confirm otherwise) and then
    // grows the glyph from 0.3 to 1 with the slow spatial spec.
    val scale = remember { Animatable(0.3f) }
    val spec = MaterialTheme.motionScheme.slowSpatialSpec<Float>()
    LaunchedEffect(Unit) {
        haptics.performHapticFeedback(
            if (run.outcome == Outcome.Failed) HapticFeedbackType.Reject
            else HapticFeedbackType.Confirm,
        )
        scale.animateTo(1f, spec)
    }

    // Each outcome selects its hero shape, hero fill and glyph tint together as one Triple.
    val (glyphShape, heroColor, glyphTint) =
        when (run.outcome) {
            Outcome.Ok -> Triple(MaterialShapes.Sunny, c.primary, c.onPrimary)
            Outcome.Failed ->
                Triple(MaterialShapes.SoftBurst, c.errorContainer, c.onErrorContainer)
            Outcome.Stopped ->
                Triple(MaterialShapes.Square, c.surfaceContainerHighest, c.onSurfaceVariant)
        }

    val glyph =
        when (run.outcome) {
            Outcome.Ok -> R.drawable.ic_check
            Outcome.Failed -> R.drawable.ic_priority_high
            Outcome.Stopped -> R.drawable.ic_stop
        }

    // The list gets weight 1, so it fills the height the buttons at the bottom leave free and
    // scrolls inside that space.
    Page {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(top = 24.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(ListItemDefaults.SegmentedGap),
        ) {
            item {
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Hero(
                        polygon = glyphShape,
                        color = heroColor,
                        modifier = Modifier.size(144.dp),
                        spin = false,
                    ) {
                        CompositionLocalProvider(LocalContentColor provides glyphTint) {
                            Glyph(
                                glyph,
                                Modifier.size(64.dp).graphicsLayer {
                                    scaleX = scale.value
                                    scaleY = scale.value
                                },
                            )
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    Text(copy.title, style = MaterialTheme.typography.displaySmallEmphasized)
                    Spacer(Modifier.height(8.dp))
                    // The duration line is skipped for a run that recorded zero seconds.
                    if (run.sec > 0) {
                        Text(
                            "用时 ${formatDuration(run.sec)}",
                            style =
                                MaterialTheme.typography.titleMedium.merge(
                                    TextStyle(fontFeatureSettings = "tnum")
                                ),
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    if (run.results.isNotEmpty()) {
                        Text(
                            copy.note,
                            style = MaterialTheme.typography.bodyMedium,
                            color = c.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The retry button appears only when some steps can be retried, and its label
                    // shows how many.
                    if (run.retry > 0) {
                        Spacer(Modifier.height(20.dp))
                        SizedButton(
                            text = "重试没成功的步骤（${run.retry}）",
                            onClick = model::retry,
                            icon = R.drawable.ic_restart_alt,
                        )
                    }
                }
            }

            // The result count is passed with each index, so the first and last rows get the end
            // shapes of a segmented group.
            itemsIndexed(run.results) { i, r ->
                ResultRow(i, run.results.size, r)
            }

            // The coverage note is a single-row group, so `segmentedShapes(0, 1)` gives it the
            // shape of a lone item.
            if (run.coverageNote.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(16.dp))
                    Segments {
                        SegmentedListItem(
                            shapes = ListItemDefaults.segmentedShapes(0, 1),
                        ) {
                            Text(run.coverageNote, color = c.onSurfaceVariant)
                        }
                    }
                }
            }

            // Shown only when `run.recovery` has text. The first row calls `copyDiagnostics` and
            // shows the recovery text beneath its title. The second row calls `checkUi`.
            if (run.recovery.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(16.dp))
                    SectionTitle("排查读屏连接")
                    Segments {
                        SegmentedListItem(
                            onClick = model::copyDiagnostics,
                            shapes = ListItemDefaults.segmentedShapes(0, 2),
                            supportingContent = { Text(run.recovery) },
                        ) {
                            Text("重新开启读屏服务")
                        }
                        SegmentedListItem(
                            onClick = model::checkUi,
                            shapes = ListItemDefaults.segmentedShapes(1, 2),
                            trailingContent = {
                                Glyph(R.drawable.ic_restart_alt, Modifier.size(24.dp))
                            },
                        ) {
                            Text("已授权？重新检测一次")
                        }
                    }
                }
            }

            // The last row uses index `entries - 1`, so the log row always takes the bottom shape.
            // That is 3 after a failure and 1 otherwise.
            item {
                Spacer(Modifier.height(16.dp))
                SectionTitle("接下来")
                val restartCard = run.outcome == Outcome.Failed
                // Two extra rows (developer settings, feedback) only after a failure.
                val entries = if (restartCard) 4 else 2
                Segments {
                    // Confirming runs devOff, and cancelling just closes the notice.
                    SegmentedListItem(
                        onClick = {
                            model.notice =
                                Notice(
                                    title = "关闭开发者模式？",
                                    text =
                                        "无线调试一起关掉。以后要还原改动，重新打开开发者模式和无线调试就行，不用再配对。",
                                    confirm = "关闭",
                                    dismiss = "取消",
                                    onConfirm = model::devOff,
                                )
                        },
                        shapes = ListItemDefaults.segmentedShapes(0, entries),
                        leadingContent = { Glyph(R.drawable.ic_close, Modifier.size(24.dp)) },
                        supportingContent = {
                            Text(
                                if (restartCard)
                                    "还要排查或重试就先留着。部分银行、支付、游戏 App 检测到它开着会提醒或拒绝运行。"
                                else
                                    "部分银行、支付、游戏 App 检测到它开着会提醒或拒绝运行。关掉不会撤销改动。"
                            )
                        },
                    ) {
                        Text("断开无线调试")
                    }
                    // On failure, rows 1 and 2 are inserted between the wireless-debugging row and
                    // the log row. `openSettings` receives "dev" and `openFeedback` receives
                    // "bug".
                    if (restartCard) {
                        SegmentedListItem(
                            onClick = { host.openSettings("dev") },
                            shapes = ListItemDefaults.segmentedShapes(1, entries),
                            leadingContent = { Glyph(R.drawable.ic_build, Modifier.size(24.dp)) },
                            supportingContent = { Text("检查无线调试是否还开着") },
                        ) {
                            Text("打开开发者选项")
                        }
                        SegmentedListItem(
                            onClick = { model.openFeedback("bug") },
                            shapes = ListItemDefaults.segmentedShapes(2, entries),
                            leadingContent = {
                                Glyph(R.drawable.ic_priority_high, Modifier.size(24.dp))
                            },
                        ) {
                            Text("反馈给我们")
                        }
                    }
                    SegmentedListItem(
                        onClick = { model.sheet = Sheet.Log },
                        shapes =
                            ListItemDefaults.segmentedShapes(entries - 1, entries),
                        leadingContent = { Glyph(R.drawable.ic_build, Modifier.size(24.dp)) },
                    ) {
                        Text("查看操作记录")
                    }
                }
            }
        }

        // The result of `ctaHeight()` is passed to both primary buttons, so they share one height.
        val cta = ctaHeight()
        // After success the primary button goes home and the text button runs `oneTap` again. For
        // every other outcome the roles swap: the primary button restarts through `oneTap`, with a
        // restart icon, and the text button goes home.
        if (run.outcome == Outcome.Ok) {
            SizedButton("完成", model::goHomeNow, Modifier.fillMaxWidth(), cta)
            TextButton(
                onClick = model::oneTap,
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("再做一次")
            }
        } else {
            SizedButton(
                "重新开始",
                model::oneTap,
                Modifier.fillMaxWidth(),
                cta,
                R.drawable.ic_restart_alt,
            )
            TextButton(
                onClick = model::goHomeNow,
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("回到首页")
            }
        }
    }
}

/**
 * The colour check puts skipped and stopped before `ok`, so a result that is both ok and skipped
 * is drawn in neutral colours. The glyph check puts skipped before stopped. The badge shape
 * depends on `ok` alone.
 */
@Composable
internal fun ResultRow(index: Int, count: Int, r: StepResult) {
    val c = MaterialTheme.colorScheme
    val containers =
        when {
            r.skipped || r.stopped -> c.surfaceContainerHighest to c.onSurfaceVariant
            r.ok -> c.tertiaryContainer to c.onTertiaryContainer
            else -> c.errorContainer to c.onErrorContainer
        }
    val glyph =
        when {
            r.skipped -> R.drawable.ic_close
            r.stopped -> R.drawable.ic_stop
            r.ok -> R.drawable.ic_check
            else -> R.drawable.ic_priority_high
        }
    // A successful step gets an empty state label. That label is then filtered out of the
    // supporting line.
    val state =
        when {
            r.skipped -> "跳过"
            r.stopped -> "已停止"
            r.ok -> ""
            else -> "失败"
        }
    SegmentedListItem(
        shapes = ListItemDefaults.segmentedShapes(index, count),
        leadingContent = {
            ShapeBadge(
                polygon = if (r.ok) MaterialShapes.Cookie6Sided else MaterialShapes.Circle,
                color = containers.first,
                modifier = Modifier.size(36.dp),
            ) {
                CompositionLocalProvider(LocalContentColor provides containers.second) {
                    Glyph(glyph, Modifier.size(20.dp))
                }
            }
        },
        supportingContent = {
            Text(
                listOf(state, r.summary, "${r.sec} 秒")
                    .filter { it.isNotEmpty() }
                    .joinToString(" · "),
                maxLines = 3,
            )
        },
    ) {
        // The step title is the row's headline, and the joined status line sits below it as
        // supporting text.
        Text(r.title)
    }
}
