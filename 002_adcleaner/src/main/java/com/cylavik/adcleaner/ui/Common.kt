package com.cylavik.adcleaner.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 内容最宽处（平板上居中）。 */
val PageWidth: Dp = 600.dp

/** 主按键高度：高屏用大号。 */
@Composable
fun ctaHeight(): Dp =
    if (LocalConfiguration.current.screenHeightDp >= 800) ButtonDefaults.LargeContainerHeight
    else ButtonDefaults.MediumContainerHeight

/** 秒数转文字，以单位结尾：45 → "45 秒"，185 → "3 分 05 秒"。 */
fun formatDuration(sec: Int): String =
    if (sec < 60) "$sec 秒" else "${sec / 60} 分 ${"%02d".format(sec % 60)} 秒"

/** 图标：颜色取 LocalContentColor。 */
@Composable
fun Glyph(@DrawableRes id: Int, modifier: Modifier = Modifier, contentDescription: String? = null) =
    Icon(painterResource(id), contentDescription, modifier)

/** 按键内容：图标、间距与文字都按按键高度取。 */
@Composable
fun ButtonLabel(text: String, height: Dp, @DrawableRes icon: Int? = null) {
    if (icon != null) {
        Glyph(icon, Modifier.size(ButtonDefaults.iconSizeFor(height)))
        Spacer(Modifier.width(ButtonDefaults.iconSpacingFor(height)))
    }
    Text(text, style = ButtonDefaults.textStyleFor(height))
}

/** 指定高度的实心（或描边）按键；形状、内边距与内容都随高度。 */
@Composable
fun SizedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = ButtonDefaults.MinHeight,
    @DrawableRes icon: Int? = null,
    outlined: Boolean = false,
    interaction: MutableInteractionSource? = null,
    enabled: Boolean = true,
) {
    val m = modifier.heightIn(min = height)
    val shapes = ButtonDefaults.shapesFor(height)
    val padding = ButtonDefaults.contentPaddingFor(height, hasStartIcon = icon != null)
    if (outlined) OutlinedButton(onClick, shapes, m, enabled, contentPadding = padding, interactionSource = interaction) {
        ButtonLabel(text, height, icon)
    } else Button(onClick, shapes, m, enabled, contentPadding = padding, interactionSource = interaction) {
        ButtonLabel(text, height, icon)
    }
}

/** 并排两个动作，各占一半宽。 */
@Composable
fun ActionPair(first: GroupAction, second: GroupAction, modifier: Modifier = Modifier) {
    val height = ctaHeight()
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (a in listOf(first, second)) {
            SizedButton(a.text, a.onClick, Modifier.weight(1f), height, a.icon, a.outlined, enabled = a.enabled)
        }
    }
}

/** 整页：限宽居中、避开系统栏的一列。 */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = PageWidth).fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp),
            content = content,
        )
    }
}

/** 顶行 + 按剩余空间定大小的居中主视觉 + 底部区域。 */
@Composable
fun HeroPage(
    header: @Composable () -> Unit = {},
    hero: @Composable (maxWidth: Dp, maxHeight: Dp) -> Unit,
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    Page {
        header()
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            hero(maxWidth, maxHeight)
        }
        footer()
    }
}

/** 一组分段列表项，项间留分段间隙。 */
@Composable
fun Segments(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier, verticalArrangement = Arrangement.spacedBy(ListItemDefaults.SegmentedGap), content = content)

/** 分节标题，右侧可放动作。 */
@Composable
fun SectionTitle(text: String, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmallEmphasized,
        )
        actions()
    }
}

/** 顶栏居中并与页面同宽。 */
@Composable
fun CenteredBar(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Box(Modifier.widthIn(max = PageWidth)) { content() }
    }
}

/** 顶栏配色：与页面底色 surfaceContainer 一致，滚动后也不变。 */
@Composable
fun pageBarColors(): TopAppBarColors = MaterialTheme.colorScheme.surfaceContainer.let {
    TopAppBarDefaults.topAppBarColors(containerColor = it, scrolledContainerColor = it)
}

/** 开关行配色：选中时不变色，由行尾开关表示状态。 */
@Composable
fun toggleRowColors(): ListItemColors = ListItemDefaults.segmentedColors().let {
    ListItemDefaults.segmentedColors(
        selectedContainerColor = it.containerColor,
        selectedContentColor = it.contentColor,
        selectedSupportingContentColor = it.supportingContentColor,
        selectedTrailingContentColor = it.trailingContentColor,
    )
}
