/*
 * Compose screens for the app's boot, failure, home, first-time setup and status states.
 * HomeScreen reads the device and update flag from AppModel and sends the menu, one-tap and
 * restore actions back to it. SetupScreen looks up the incoming state string in model.setup.at and
 * chooses a loading indicator, a status page or the step list. The step list and the status page
 * turn button presses into HostActions calls, through runStep and through the action stored in
 * each StatusCopy.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ContainedLoadingIndicator
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SegmentedListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cylavik.adcleaner.R

/**
 * The home hero cycles through these six shapes in this order. HomeScreen keeps only an index into
 * this list, so the index must stay below its size; the modulo in the tap handler keeps it there.
 */
private val homeShapes by lazy {
    listOf(
        MaterialShapes.Cookie12Sided,
        MaterialShapes.Sunny,
        MaterialShapes.Clover8Leaf,
        MaterialShapes.Flower,
        MaterialShapes.SoftBurst,
        MaterialShapes.Cookie9Sided,
    )
}

/**
 * A centred loading indicator on an otherwise empty page, also used by SetupScreen while there is
 * no valid step to show.
 */
@Composable
fun BootScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        ContainedLoadingIndicator(Modifier.size(72.dp))
    }
}

/**
 * Shows the failure text in full, so a long error stays readable and can be copied.
 */
@Composable
fun FailedScreen(reason: String) {
    Page {
        // The two equal weighted spacers split the leftover height, so the title and reason sit in
        // the vertical middle of the page.
        Spacer(Modifier.weight(1f))
        Text("启动失败", style = MaterialTheme.typography.headlineMediumEmphasized)
        Spacer(Modifier.height(12.dp))
        // SelectionContainer lets the user select and copy the reason, and the vertical scroll
        // keeps a long reason inside the page instead of pushing the layout apart.
        SelectionContainer {
            Text(
                reason,
                Modifier.verticalScroll(rememberScrollState()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.weight(1f))
    }
}

/** 主界面：图形、设备名与一键按键。 */
@Composable
fun HomeScreen(model: AppModel) {
    val haptic = LocalHapticFeedback.current
    val scheme = MaterialTheme.colorScheme
    // The same interaction source is passed to the one-tap button below. Pressing that button sets
    // pressed, which drives the hero's pressed state, so the hero reacts to the button rather
    // than to its own touch.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // rememberSaveable keeps the chosen shape across configuration changes such as rotation, not
    // just across recompositions.
    var shapeIndex by rememberSaveable { mutableIntStateOf(0) }
    // device may be null, in which case the title below falls back to an empty string through
    // orEmpty.
    val device = model.device

    // HeroPage takes three slots: a header row, a hero lambda that receives the available width
    // and height, and a footer. The footer's first button uses the shared interaction source, so
    // holding it down puts the hero into its pressed look. Its click plays a Confirm haptic and
    // then calls model.oneTap().
    HeroPage(
        header = {
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painterResource(R.mipmap.ic_launcher_art),
                    null,
                    Modifier.padding(start = 4.dp).size(28.dp).clip(RoundedCornerShape(8.dp)),
                )
                Text(
                    "肉呆去广告",
                    Modifier.weight(1f).padding(start = 8.dp),
                    style = MaterialTheme.typography.titleMediumEmphasized,
                )
                Box {
                    IconButton(
                        onClick = { model.sheet = Sheet.More },
                        shapes = IconButtonDefaults.shapes(),
                    ) { Glyph(R.drawable.ic_more, Modifier.size(24.dp)) }
                    // A small dot in the error colour sits on the menu button's top-end corner
                    // whenever model.newVersion is set.
                    if (model.newVersion != null) {
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(10.dp)
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(scheme.error),
                        )
                    }
                }
            }
        },
        hero = { width, height ->
            // 图形取宽度的 72% 与高度减 112dp 中较小者。
            val size = minOf(width * 0.72f, height - 112.dp)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Example: with a 400dp by 500dp hero area, size = min(288dp, 388dp) = 288dp, and
                // the glyph inside is 288 × 0.36 ≈ 103.7dp. On a short area the height term wins
                // instead.
                Hero(
                    homeShapes[shapeIndex], scheme.primaryContainer,
                    Modifier.size(size),
                    pressed = pressed,
                    onTap = {
                        haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        shapeIndex = (shapeIndex + 1) % homeShapes.size
                    },
                ) {
                    Glyph(R.drawable.ic_ad_off, Modifier.size(size * 0.36f))
                }
                Spacer(Modifier.height(20.dp))
                Text(
                    device?.title.orEmpty(),
                    style = MaterialTheme.typography.headlineMediumEmphasized,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A 10dp badge with empty content works as a coloured status dot beside the
                    // ready label.
                    ShapeBadge(MaterialShapes.Cookie4Sided, scheme.tertiary, Modifier.size(10.dp)) {}
                    Spacer(Modifier.width(8.dp))
                    Text("已就绪", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                }
            }
        },
        footer = {
            SizedButton(
                "一键去广告",
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                    model.oneTap()
                },
                modifier = Modifier.fillMaxWidth(),
                height = ctaHeight(),
                interaction = interaction,
            )
            Spacer(Modifier.height(8.dp))
            SizedButton(
                "还原",
                onClick = model::openRestore,
                modifier = Modifier.fillMaxWidth(),
                icon = R.drawable.ic_history,
                outlined = true,
            )
            Spacer(Modifier.height(8.dp))
        },
    )
}

/**
 * Routes the setup flow from a state string. If model.setup.at has an entry for the state, it is
 * the current step index; otherwise the state is treated as a status.
 */
@Composable
fun SetupScreen(model: AppModel, state: String, host: HostActions) {
    val index = model.setup.at[state]
    val steps = model.setup.steps
    when {
        // With no index and no steps there is nothing to show yet, so the loading indicator is
        // used.
        index == null && steps.isEmpty() -> BootScreen()
        // No index but steps exist: the state is not a setup step, so its explanation page is
        // shown.
        index == null -> StatusScreen(state, host)
        // Guards the steps[index] lookups in SetupSteps. Example: with three steps, index 3 shows
        // the loading indicator instead of reading past the end.
        index > steps.lastIndex -> BootScreen()
        else -> SetupSteps(model, index, host)
    }
}

/**
 * Maps a step key to a host action. Any key other than the three listed does nothing when the
 * button is pressed.
 */
private fun runStep(step: SetupStep, host: HostActions) {
    when (step.key) {
        "dev" -> host.openSettings("dev")
        "pair" -> host.startPairing()
        "about" -> host.openSettings("about")
    }
}

/** 首次配置：步骤列表，当前步骤的主操作按键钉在屏底。 */
@Composable
private fun SetupSteps(model: AppModel, index: Int, host: HostActions) {
    val steps = model.setup.steps
    val state = rememberLazyListState()
    // Keyed on both index and model.visible, so the list scrolls to the new current step when the
    // step advances, and again when the screen becomes visible. While hidden the effect does
    // nothing.
    LaunchedEffect(index, model.visible) {
        if (model.visible) state.animateScrollToItem(index)
    }
    // The large top bar collapses as the list scrolls because the Scaffold's nested scroll
    // connection feeds the list's scroll into this behaviour.
    val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    val scheme = MaterialTheme.colorScheme
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            CenteredBar {
                LargeFlexibleTopAppBar(
                    title = { Text("初次配置") },
                    subtitle = { Text("按下面的步骤完成") },
                    colors = pageBarColors(),
                    scrollBehavior = scroll,
                )
            }
        },
        bottomBar = {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Caps the pinned buttons at PageWidth and lifts them above the navigation bar, so
                // they line up with the list column.
                Column(
                    Modifier
                        .widthIn(max = PageWidth)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .navigationBarsPadding()
                        .padding(bottom = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label and the click both read steps[index] at the time of use, so they
                    // always belong to the step that is current now.
                    SizedButton(
                        steps[index].action,
                        onClick = { runStep(steps[index], host) },
                        modifier = Modifier.fillMaxWidth(),
                        height = ctaHeight(),
                    )
                    // This secondary button is shown under every step, whatever the current step's
                    // own action is.
                    TextButton(host::openShizuku, shapes = ButtonDefaults.shapes()) { Text("打开 Shizuku") }
                }
            }
        },
        containerColor = scheme.surfaceContainer,
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopCenter) {
            LazyColumn(
                Modifier.widthIn(max = PageWidth).padding(horizontal = 16.dp),
                state,
                verticalArrangement = Arrangement.spacedBy(ListItemDefaults.SegmentedGap),
            ) {
                // done and current come only from each row's position. Example: index 2 marks rows
                // 0 and 1 done, row 2 current, and later rows pending.
                itemsIndexed(steps) { i, step ->
                    SetupRow(i, steps.size, step, done = i < index, current = i == index)
                }
            }
        }
    }
}

/**
 * i and count let segmentedShapes pick the corner shape for this row's position in the group. done
 * and current choose the colour, shape and content.
 */
@Composable
internal fun SetupRow(i: Int, count: Int, step: SetupStep, done: Boolean, current: Boolean) {
    val scheme = MaterialTheme.colorScheme
    // In all three whens done is checked before current, so a row with both flags set is drawn as
    // completed.
    val badge = when {
        done -> scheme.tertiary
        current -> scheme.primary
        else -> scheme.surfaceContainerHigh
    }
    val on = when {
        done -> scheme.onTertiary
        current -> scheme.onPrimary
        else -> scheme.onSurfaceVariant
    }
    val shapeStep = when {
        done -> MaterialShapes.Sunny
        current -> MaterialShapes.Cookie7Sided
        else -> MaterialShapes.Circle
    }
    SegmentedListItem(
        shapes = ListItemDefaults.segmentedShapes(i, count),
        colors = when {
            // 当前步骤用 secondaryContainer 配色。
            current -> ListItemDefaults.segmentedColors(
                containerColor = scheme.secondaryContainer,
                contentColor = scheme.onSecondaryContainer,
                leadingContentColor = scheme.onSecondaryContainer,
                supportingContentColor = scheme.onSecondaryContainer,
            )
            else -> ListItemDefaults.segmentedColors()
        },
        modifier = Modifier.animateContentSize(MaterialTheme.motionScheme.defaultSpatialSpec()),
        verticalAlignment = Alignment.Top,
        // 已完成显示打勾，其余显示序号。
        leadingContent = {
            ShapeBadge(shapeStep, badge, Modifier.size(40.dp)) {
                // Provides the contrasting colour as LocalContentColor, so the check glyph or the
                // step number inside the badge picks it up without its own colour argument.
                CompositionLocalProvider(LocalContentColor provides on) {
                    if (done) Glyph(R.drawable.ic_check, Modifier.size(20.dp))
                    else Text("${i + 1}", style = MaterialTheme.typography.titleMediumEmphasized)
                }
            }
        },
        // 仅当前步骤展开逐条说明与备注。
        supportingContent = if (current) {
            {
                Column(
                    Modifier.padding(top = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Instructions are numbered from 1 in a fixed 18dp column, so wrapped lines
                    // stay aligned after the number.
                    step.lines.forEachIndexed { n, line ->
                        Row {
                            Text(
                                "${n + 1}",
                                Modifier.width(18.dp),
                                style = MaterialTheme.typography.labelLargeEmphasized,
                            )
                            Text(line, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // The note is skipped when it is an empty string, so no empty text adds
                    // spacing.
                    if (step.note.isNotEmpty()) {
                        Text(step.note, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        } else null,
    ) {
            // Titles of rows that are not current get 8dp of top padding, and the current row's
            // title gets none. The current title also uses the emphasized style.
            Text(
                step.title,
                Modifier.padding(top = if (current) 0.dp else 8.dp),
                style = if (current) MaterialTheme.typography.titleMediumEmphasized
                else MaterialTheme.typography.titleMedium,
            )
    }
}

/**
 * run holds the action as a function of HostActions, so the copy can be built from the state alone
 * and the host is supplied only when the button is pressed.
 */
private data class StatusCopy(val title: String, val text: String, val action: String, val run: (HostActions) -> Unit)

/**
 * Six state strings have their own text. Any other value, including unknown ones, falls to the
 * last branch, which opens the "dev" settings page. "sui_ask" and "ask" call requestShizuku;
 * "stopped", "old", "denied" and "sui_denied" call openShizuku.
 */
private fun statusCopy(state: String) = when (state) {
    "stopped" -> StatusCopy(
        "Shizuku 还没启动",
        "打开 Shizuku 按说明启动。手机重启后要再启动一次。",
        "打开 Shizuku",
    ) { it.openShizuku() }
    "old" -> StatusCopy(
        "安卓版本太低",
        "安卓 11 以下没有无线调试，要装 Shizuku，按它的说明连一次电脑启动。",
        "打开 Shizuku",
    ) { it.openShizuku() }
    "sui_ask" -> StatusCopy(
        "允许本 App 使用 Sui",
        "检测到 Sui，不用再配对无线调试。点下面的按钮，在弹窗里选「始终允许」。",
        "授权",
    ) { it.requestShizuku() }
    "ask" -> StatusCopy(
        "允许本 App 使用 Shizuku",
        "点下面的按钮，在弹窗里选「始终允许」。",
        "授权",
    ) { it.requestShizuku() }
    "denied" -> StatusCopy(
        "之前拒绝了 Shizuku 授权",
        "打开 Shizuku →「已授权的应用」，打开「肉呆去广告」，再回到这里。",
        "打开 Shizuku",
    ) { it.openShizuku() }
    "sui_denied" -> StatusCopy(
        "之前拒绝了 Sui 授权",
        "在拨号盘输入 *#*#784784#*#* 打开 Sui，把「肉呆去广告」改成允许，再回到这里。",
        "打开拨号盘",
    ) { it.openShizuku() }
    else -> StatusCopy(
        "读不到这台手机",
        "到「开发者选项」把「无线调试」关掉再打开，然后回到这里。",
        "打开开发者选项",
    ) { it.openSettings("dev") }
}

/** 未进入配置步骤时的状态页：说明与对应操作按键。 */
@Composable
private fun StatusScreen(state: String, host: HostActions) {
    // The copy is chosen on every composition from the state passed in, so a new state string
    // changes the page and its button together.
    val status = statusCopy(state)
    val scheme = MaterialTheme.colorScheme
    Page {
        // The weighted column takes all height except the button's, centring the hero and text in
        // the space above the pinned action.
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Unlike the home hero, this hero has a fixed 160dp size and no tap handling or
            // pressed state.
            Hero(MaterialShapes.Pentagon, scheme.tertiaryContainer, Modifier.size(160.dp)) {
                Glyph(R.drawable.ic_ad_off, Modifier.size(64.dp))
            }
            Spacer(Modifier.height(32.dp))
            Text(
                status.title,
                style = MaterialTheme.typography.headlineMediumEmphasized,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                status.text,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }
        // Pressing runs the action stored for this state against the host, for example
        // requestShizuku for "ask".
        SizedButton(
            status.action,
            onClick = { status.run(host) },
            modifier = Modifier.fillMaxWidth(),
            height = ctaHeight(),
        )
        Spacer(Modifier.height(16.dp))
    }
}
