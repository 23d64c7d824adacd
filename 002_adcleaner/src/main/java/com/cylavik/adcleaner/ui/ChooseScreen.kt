/*
 * Builds the Compose screen where the user reviews what a cleanup will touch and then starts it.
 * ChooseScreen shows a loading indicator while the model's selection is null, then draws the
 * scrollable ChooseList with a floating start toolbar over its bottom edge. ChooseList reads the
 * selection's detection and notification scan state to emit sections for the recipe, marketing
 * notification channel groups, 管家前台, ads and feedback. Toggles write straight into the Selection
 * object (its flags, maps, setters or each channel's checked field), and the rows keep no copy of
 * that state apart from a channel group's expanded flag. Navigation, starting, rescanning and
 * opening links all go through AppModel.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ContainedLoadingIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumFlexibleTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.cylavik.adcleaner.R

@Composable
fun ChooseScreen(model: AppModel) {
    // The same behavior object is passed to the Scaffold's nestedScroll and to the app bar; with
    // only one of them, list scrolling would not collapse the bar. Exit-until-collapsed shrinks
    // the bar as the list scrolls up and expands it again only near the top.
    val topBar = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Read once into a local val so the null checks below can smart-cast it to a non-null
    // Selection; null means detection results are not ready yet.
    val selection = model.selection
    Scaffold(
        modifier = Modifier.nestedScroll(topBar.nestedScrollConnection),
        topBar = {
            CenteredBar {
                // The subtitle slot is null until a selection exists, so the detection name
                // appears only once detection has finished.
                MediumFlexibleTopAppBar(
                    title = { Text("开始清理") },
                    subtitle = if (selection != null) {
                        { Text(selection.detection.name) }
                    } else null,
                    navigationIcon = {
                        IconButton(onClick = model::back, shapes = IconButtonDefaults.shapes()) {
                            Icon(painterResource(R.drawable.ic_arrow_back), null)
                        }
                    },
                    colors = pageBarColors(),
                    scrollBehavior = topBar,
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(top = inner.calculateTopPadding()),
            contentAlignment = Alignment.TopCenter) {
            // 检测结果还没出来时显示加载环
            if (selection == null) {
                // Fills the padded area and centers the indicator, so the spinner sits in the
                // middle of the page, not at the top like the list.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    ContainedLoadingIndicator(Modifier.size(72.dp))
                }
            } else {
                // The list and the toolbar are siblings in the same Box, so the toolbar is drawn
                // over the list; the list's 120dp bottom padding lets its last rows scroll clear
                // of the toolbar.
                ChooseList(model, selection)
                // 开始清理：居中底部的浮动工具条
                StartToolbar(model, selection, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

@Composable
private fun StartToolbar(model: AppModel, selection: Selection, modifier: Modifier) {
    // blocked 时开始按钮禁用
    val blocked = selection.detection.blocked
    // One height value feeds both the button's shapes and its label, so the shape and the label
    // are sized for the same button height.
    val pill = ButtonDefaults.MinHeight
    // Always expanded. navigationBarsPadding is applied before the 16dp padding, so the toolbar
    // floats 16dp above the system navigation bar, with its height fixed to the standard container
    // size.
    HorizontalFloatingToolbar(
        expanded = true,
        modifier = modifier.navigationBarsPadding()
            .padding(bottom = 16.dp).height(FloatingToolbarDefaults.ContainerSize),
        // 本页的容器是 surfaceContainer，不是默认的 surface
        colors = FloatingToolbarDefaults.vibrantFloatingToolbarColors(),
    ) {
        // Shows the selection's running count, for example "已选 7 项".
        Text(
            "已选 ${selection.count} 项",
            // 跳变的数字走等宽，位数一变不带着整行抖
            style = MaterialTheme.typography.titleSmallEmphasized.merge(
                TextStyle(fontFeatureSettings = "tnum")
            ),
            modifier = Modifier.align(Alignment.CenterVertically).padding(horizontal = 12.dp),
        )
        Spacer(Modifier.width(8.dp))
        // Disabled whenever the detection is blocked, the same condition that turns the warning
        // card red in the list.
        Button(
            onClick = model::startChosen, enabled = !blocked,
            shapes = ButtonDefaults.shapesFor(pill),
        ) {
            ButtonLabel("开始", pill, R.drawable.ic_play_arrow)
        }
    }
}

@Composable
private fun ChooseList(model: AppModel, selection: Selection) {
    val d = selection.detection
    val scheme = MaterialTheme.colorScheme
    // Width is capped at PageWidth, and the parent Box's TopCenter alignment centers the capped
    // list on wide screens. The segmented gap applies between every item, including section titles
    // and spacers.
    LazyColumn(
        Modifier.widthIn(max = PageWidth).fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(ListItemDefaults.SegmentedGap),
    ) {
        // Static note about the snapshot and about keeping the screen on and unlocked, always the
        // first item.
        item {
            Text("开始前会存一份改动前的快照，每一项都能在「还原改动」里恢复。" +
                "执行期间请保持手机亮屏、解锁。",
                modifier = Modifier.padding(bottom = 12.dp),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }

        // The warning card exists only when there are warnings; its colors use the error container
        // when blocked and the secondary container otherwise.
        if (d.warnings.isNotEmpty()) {
            item {
                Surface(Modifier.padding(bottom = 12.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                    color = if (d.blocked) scheme.errorContainer
                            else scheme.secondaryContainer,
                    contentColor = if (d.blocked) scheme.onErrorContainer
                                   else scheme.onSecondaryContainer) {
                    Column(Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        d.warnings.forEach {
                            Text(it, style = MaterialTheme.typography.bodyMedium)
                        }
                        // Calls restartScan rather than rescan, so "查看详情" leads to a new detection
                        // run rather than a new notification scan.
                        Button(onClick = model::restartScan,
                            shapes = ButtonDefaults.shapes()) { Text("查看详情") }
                    }
                }
            }
        }

        // ── 清理方案 ──
        item { SectionTitle("清理方案") {} }
        // RecipeBlock picks its own rows depending on whether the detection has steps and a manual
        // link.
        item { RecipeBlock(model, selection) }

        // ── 营销通知 ──
        item {
            Spacer(Modifier.height(16.dp))
            // Counts appear only after a finished scan that found channels, e.g. 3 of 12 selected
            // gives "营销通知 3 / 12"; while loading or after a failure the bare title is shown.
            SectionTitle(
                if (selection.scan is ScanState.Ready && selection.channelCount > 0)
                    "营销通知 ${selection.channelSelected} / ${selection.channelCount}"
                else "营销通知"
            ) {
                // Select-all and select-none depend only on channelCount, not on the scan state.
                if (selection.channelCount > 0) {
                    TextButton(onClick = { selection.setAllChannels(true) },
                        shapes = ButtonDefaults.shapes()) { Text("全选") }
                    TextButton(onClick = { selection.setAllChannels(false) },
                        shapes = ButtonDefaults.shapes()) { Text("全不选") }
                }
                // 扫描进行中不给重扫
                if (selection.scan !is ScanState.Loading) {
                    // Hidden during Loading so a second scan cannot start while one is running.
                    IconButton(onClick = model::rescan, shapes = IconButtonDefaults.shapes()) {
                        Icon(painterResource(R.drawable.ic_refresh), null)
                    }
                }
            }
        }

        // The scan is bound to a local val so each branch can smart-cast it and read its message,
        // detail or notes. Each state emits its own items.
        when (val scan = selection.scan) {
            is ScanState.Loading -> item {
                Surface(shape = MaterialTheme.shapes.large, color = scheme.surface) {
                    Text("正在扫描通知…", Modifier.padding(20.dp))
                }
            }
            is ScanState.Failed -> item {
                Surface(shape = MaterialTheme.shapes.extraLarge,
                    color = scheme.errorContainer,
                    contentColor = scheme.onErrorContainer) {
                    Column(Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("通知扫描未完成", style = MaterialTheme.typography.titleMediumEmphasized)
                        // The short message is always shown; the detail below is added only when
                        // it is non-empty and differs from it.
                        Text(scan.message, style = MaterialTheme.typography.bodyMedium)
                        // 细节与概要相同时不重复显示
                        if (scan.detail.isNotEmpty() && scan.detail != scan.message) {
                            Text(scan.detail, style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton(onClick = model::rescan,
                            shapes = ButtonDefaults.shapes()) { Text("重试") }
                    }
                }
            }
            is ScanState.Ready -> {
                // All notes are joined into one text block, one note per line.
                if (scan.notes.isNotEmpty()) {
                    item {
                        Text(scan.notes.joinToString("\n"),
                            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The empty card is added on top of itemsIndexed, which then emits nothing for the
                // empty list.
                if (selection.groups.isEmpty()) {
                    item {
                        Surface(shape = MaterialTheme.shapes.large, color = scheme.surface) {
                            Text("没有营销通知", Modifier.padding(20.dp))
                        }
                    }
                }
                // Groups are keyed by label, so labels must be unique in the list, since
                // LazyColumn rejects duplicate keys; the key also keeps each row's saved expanded
                // state attached to its group. Index and size give the row its place in the
                // segmented shape.
                itemsIndexed(selection.groups, key = { _, g -> g.label }) { i, g ->
                    ChannelGroupRow(g, i, selection.groups.size)
                }
            }
        }

        // ── 管家前台 ──
        item {
            Spacer(Modifier.height(16.dp))
            SectionTitle("管家前台") {}
        }
        item {
            // With quick apps present, a single switch row lists their names joined by "、";
            // otherwise only the read-only state text is shown.
            if (d.quickapps.isNotEmpty()) {
                SegmentedListItem(checked = selection.quickapp,
                    onCheckedChange = { selection.quickapp = it },
                    shapes = ListItemDefaults.segmentedShapes(0, 1),
                    colors = toggleRowColors(),
                    trailingContent = { Switch(selection.quickapp, null) },
                    supportingContent = { Text(d.quickappNote) }) {
                    Text("关闭 ${d.quickapps.joinToString("、")}")
                }
            } else {
                PlainRow(d.quickappState)
            }
        }

        // ── 广告 ──
        item {
            Spacer(Modifier.height(16.dp))
            SectionTitle("广告") {}
        }
        if (d.ads.isEmpty()) {
            item { PlainRow(d.adsState) }
        } else {
            // Ad rows are keyed by package. A package missing from selection.ads counts as off,
            // and toggling writes the new value into that map under the same package key.
            itemsIndexed(d.ads, key = { _, a -> a.pkg }) { i, a ->
                val on = selection.ads[a.pkg] == true
                SegmentedListItem(checked = on, onCheckedChange = { selection.ads[a.pkg] = it },
                    shapes = ListItemDefaults.segmentedShapes(i, d.ads.size),
                    colors = toggleRowColors(),
                    trailingContent = { Switch(on, null) }) { Text(a.name) }
            }
        }

        item {
            Spacer(Modifier.height(16.dp))
            // A standalone one-segment row that hands off to the model's feedback action.
            SegmentedListItem(onClick = model::openFeedback,
                shapes = ListItemDefaults.segmentedShapes(0, 1),
                leadingContent = { Icon(painterResource(R.drawable.ic_feedback), null) }) {
                Text("反馈")
            }
        }
    }
}

// 只读的单行说明
@Composable
private fun PlainRow(text: String) {
    // Single segment (index 0 of 1), so the row gets the fully rounded standalone shape.
    SegmentedListItem(shapes = ListItemDefaults.segmentedShapes(0, 1)) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun RecipeBlock(model: AppModel, selection: Selection) {
    val d = selection.detection
    // A non-empty manualUrl is the only condition for showing the manual checklist row.
    val hasManual = d.manualUrl.isNotEmpty()
    Segments {
        if (d.steps.isNotEmpty()) {
            // 总开关、步骤，有手动清单时再接一行，合成一段
            val n = if (hasManual) 3 else 2
            // The master switch goes through chooseRecipe instead of assigning selection.recipe
            // directly. n is 3 when a manual row follows (indices 0, 1, 2) and 2 otherwise, so the
            // rows share one segmented outline.
            SegmentedListItem(checked = selection.recipe, onCheckedChange = selection::chooseRecipe,
                shapes = ListItemDefaults.segmentedShapes(0, n),
                colors = toggleRowColors(),
                trailingContent = { Switch(selection.recipe, null) },
                supportingContent = { Text(d.recipeNote) }) { Text(d.recipeLabel) }

            SegmentedListItem(shapes = ListItemDefaults.segmentedShapes(1, n)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A step missing from selection.steps counts as unselected; each tap calls
                    // setStep with the opposite value, and the check icon shows only on selected
                    // chips.
                    d.steps.forEach { s ->
                        val on = selection.steps[s] == true
                        FilterChip(selected = on, onClick = { selection.setStep(s, !on) },
                            label = { Text(s) },
                            leadingIcon = if (on) ({ Icon(painterResource(R.drawable.ic_check), null) }) else null)
                    }
                }
            }

            // The manual row closes the three-row segment at index 2.
            if (hasManual) ManualRow(model, d, 2, n)
        } else {
            // 没有自动化步骤时只剩手动清单
            ManualRow(model, d, 0, 1)
        }
    }
}

@Composable
private fun ManualRow(model: AppModel, detection: Detection, index: Int, count: Int) {
    // Tapping opens manualUrl through the model. The supporting text depends on whether the
    // detection has any steps, matching the two callers in RecipeBlock.
    SegmentedListItem(onClick = { model.openUrl(detection.manualUrl) },
        shapes = ListItemDefaults.segmentedShapes(index, count),
        trailingContent = { Icon(painterResource(R.drawable.ic_open_in_new), null) },
        supportingContent = {
            Text(if (detection.steps.isEmpty()) "这个型号还没有脚本，App 里的开关要照清单手动关"
                 else "这个型号没有专用脚本，没关到的照清单手动关")
        }) {
        // trim removes the leading space left when manualName is blank.
        Text("${detection.manualName} 手动清单".trim())
    }
}

@Composable
private fun ChannelGroupRow(group: ChannelGroup, index: Int, count: Int) {
    // Saved under the group label, so the open or closed state survives recreation and stays with
    // its group.
    var expanded by rememberSaveable(group.label) { mutableStateOf(false) }
    val motion = MaterialTheme.motionScheme
    // Turns the expand arrow from 0 to 180 degrees as the group opens, using the theme's spatial
    // motion.
    val rotation by animateFloatAsState(if (expanded) 180f else 0f, motion.defaultSpatialSpec())
    val scheme = MaterialTheme.colorScheme
    val shapes = ListItemDefaults.segmentedShapes(index, count)
    // Both color sets are transparent so the surrounding Surface, cut to the segmented shape,
    // provides the only background; channel rows stay transparent even when checked.
    val headerColors = ListItemDefaults.colors(containerColor = Color.Transparent)
    val channelColors = ListItemDefaults.colors(containerColor = Color.Transparent,
        selectedContainerColor = Color.Transparent)
    Surface(shape = shapes.shape, color = scheme.surface) {
        Column {
            // Tapping the header only toggles expansion; the checkbox handles its own click. When
            // not every channel is checked it checks all of them, otherwise it clears all, e.g. 2
            // of 5 checks all five, while 5 of 5 clears them.
            ListItem(onClick = { expanded = !expanded },
                leadingContent = {
                    val selected = group.selected
                    val state = when (selected) {
                        // 0 selected gives Off, all selected gives On and anything else gives
                        // Indeterminate, e.g. 2 of 5. An empty group matches 0 first and shows
                        // Off.
                        0 -> ToggleableState.Off
                        group.channels.size -> ToggleableState.On
                        else -> ToggleableState.Indeterminate
                    }
                    // 未全选时全部勾上，已全选时全部取消
                    TriStateCheckbox(state, onClick = {
                        val target = group.selected != group.channels.size
                        for (channel in group.channels) channel.checked = target
                    })
                },
                trailingContent = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tabular figures keep the "selected / total" text from shifting as digits
                        // change, as in the toolbar count.
                        Text("${group.selected} / ${group.channels.size}",
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge.merge(
                                TextStyle(fontFeatureSettings = "tnum")
                            ))
                        Spacer(Modifier.width(4.dp))
                        // Sets the content color that the expand arrow's Glyph is drawn inside.
                        CompositionLocalProvider(LocalContentColor provides scheme.onSurfaceVariant) {
                            Glyph(R.drawable.ic_expand_more, Modifier.rotate(rotation))
                        }
                    }
                },
                colors = headerColors) {
                Text(group.label, maxLines = 2)
            }
            // Opening uses the default spatial and effects specs, closing uses the faster ones, so
            // collapse finishes quicker than expand.
            AnimatedVisibility(expanded,
                enter = expandVertically(motion.defaultSpatialSpec()) + fadeIn(motion.defaultEffectsSpec()),
                exit = shrinkVertically(motion.fastSpatialSpec()) + fadeOut(motion.fastEffectsSpec())) {
                Column {
                    for (channel in group.channels) {
                        // The row itself handles the toggle and writes channel.checked directly;
                        // the checkbox gets no handler and only mirrors the value.
                        ListItem(checked = channel.checked,
                            onCheckedChange = { channel.checked = it },
                            leadingContent = { Checkbox(channel.checked, null) },
                            colors = channelColors) {
                            Text(channel.name, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}
