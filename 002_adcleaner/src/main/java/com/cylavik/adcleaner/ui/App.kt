/*
 * Draws the root UI: it shows the composable for the current `model.screen` and animates each
 * change with a horizontal slide and fade whose direction comes from `rank`. A predictive back
 * handler feeds gesture progress into `backProgress`, which shrinks and rounds the whole canvas,
 * and calls `model.back()` only once the gesture is committed. Every screen receives the shared
 * `HeroState`, the shared-transition scope and its own page scope through composition locals. The
 * sheet and notice hosts are composed after the canvas surface.
 */
package com.cylavik.adcleaner.ui

import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.SizeTransform
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Ordering used only to choose the slide direction, and equal ranks count as forward: Home→Choose
 * (1→2) slides forward, while Run→Prepare (3→2) slides back.
 */
private fun rank(screen: Screen): Int = when (screen) {
    Screen.Boot, is Screen.Failed -> 0
    is Screen.Setup, is Screen.Home -> 1
    is Screen.Choose, is Screen.Prepare -> 2
    is Screen.Run -> 3
    is Screen.Done -> 4
}

/** 根可组合：画布 + 层叠的面板/提示承载。 */
@Composable
fun App(model: AppModel, host: HostActions) {
    AacTheme {
        // M3 Expressive motion：屏幕切换用的动效规格。
        val scheme = MaterialTheme.colorScheme
        val motion = MaterialTheme.motionScheme
        // Remembered once, so every screen shares the same hero state across transitions.
        val state = remember { HeroState() }
        val spatial = motion.defaultSpatialSpec<IntOffset>()
        val effects = motion.defaultEffectsSpec<Float>()

        // 预测式返回：手势过程中画布整体缩小并加圆角（跟手）。
        val backProgress = remember { Animatable(0f) }
        val settleSpring = motion.fastSpatialSpec<Float>()
        val scope = rememberCoroutineScope()
        // Enabled state is re-read on each recomposition from `model.canGoBack()`; while it is
        // false, the handler does not intercept back.
        PredictiveBackHandler(enabled = model.canGoBack()) { flow ->
            try {
                // Snapping rather than animating keeps the canvas glued to the finger as progress
                // runs from 0 to 1.
                flow.collect { e -> backProgress.snapTo(e.progress) }
                // Reached only when the flow completes normally, meaning the gesture was released
                // and committed.
                model.back()                                  // 松手确认才真正返回
                // The settle animation is launched in the remembered scope so it keeps running
                // after the handler block returns.
                scope.launch { backProgress.animateTo(0f, settleSpring) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                scope.launch { backProgress.animateTo(0f, settleSpring) }   // 取消手势：回弹
                // Rethrown so the cancellation still propagates after the spring-back is started.
                throw e
            }
        }
        val density = LocalDensity.current

        Surface(Modifier.fillMaxSize(), color = scheme.surfaceDim) {
                // 共享元素层包整个画布（同时承载预测返回的整体缩放）。
                SharedTransitionLayout(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // At progress 0.5, the canvas scales to 0.95 and the clip radius below
                            // becomes 14dp; at 1 it reaches 0.9 and 28dp.
                            val p = backProgress.value
                            scaleX = 1f - p * 0.10f
                            scaleY = 1f - p * 0.10f
                        }
                        .clip(RoundedCornerShape(with(density) { (backProgress.value * 28.dp.toPx()).toDp() })),
                ) {
                Surface(Modifier.fillMaxSize(), color = scheme.surfaceContainer) {
                    // Because `contentKey` is the screen's class, moving between two values of the
                    // same subtype, such as `Prepare` with a different `at`, updates in place
                    // without a transition.
                    AnimatedContent(
                        model.screen,
                        transitionSpec = {
                            // targetState>=initialState 即前进（含同级切换），反之后退——用于共享轴方向
                            val forward = rank(targetState) >= rank(initialState)
                            val dir = if (forward) 1 else -1
                            (slideInHorizontally(spatial) { w -> dir * w / 8 } + fadeIn(effects)) togetherWith
                                (slideOutHorizontally(spatial) { w -> -dir * w / 8 } + fadeOut(effects)) using SizeTransform(clip = false)
                        },
                        label = "screen",
                        contentKey = { it::class },
                    ) { target ->
                        CompositionLocalProvider(
                            LocalHero provides state,
                            LocalSharedScope provides this@SharedTransitionLayout,
                            LocalPageScope provides this@AnimatedContent,
                        ) {
                        // Each screen gets only the parts of the model or host its composable
                        // takes.
                        when (target) {
                            Screen.Boot -> BootScreen()
                            is Screen.Failed -> FailedScreen(target.reason)
                            is Screen.Setup -> SetupScreen(model, target.state, host)
                            is Screen.Home -> HomeScreen(model)
                            is Screen.Prepare -> PrepareScreen(model, target.at)
                            is Screen.Choose -> ChooseScreen(model)
                            is Screen.Run -> RunScreen(model)
                            is Screen.Done -> DoneScreen(model, target.run, host)
                        }
                        }
                    }
                }
                }
            }
        SheetHost(model)
        NoticeHost(model)
    }
}
