/*
 * Draws a morphing, slowly rotating filled shape behind composable content, with an optional
 * shared-element transition between pages. Hero takes its MorphState and rotation angle from
 * LocalHero, so every Hero under the same provided HeroState shares one shape and one angle. A
 * frame loop advances that angle, and morphFill paints the morph path scaled to the box and
 * rotated by it. ShapeBadge keeps its own MorphState and does not rotate.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.graphics.shapes.RoundedPolygon

val LocalHero = compositionLocalOf { HeroState() }

/** 공유 전환에 쓰는 SharedTransitionScope (없으면 null). */
val LocalSharedScope =
    compositionLocalOf<SharedTransitionScope?> { null }

/** 현재 페이지의 AnimatedVisibilityScope (없으면 null). */
val LocalPageScope =
    compositionLocalOf<AnimatedVisibilityScope?> { null }

/**
 * At 9 degrees per second, a full turn takes 40 seconds.
 */
private const val DegreesPerSecond = 9f

/** morph 마스크로 캔버스를 채우고 (선택적으로) Hero 각도만큼 회전. */
fun Modifier.morphFill(
    state: MorphState,
    color: () -> Color,
    angle: () -> Float = { 0f },
): Modifier = drawWithCache {
    // The Path is allocated once per cache build, and state.fill refills it on every draw.
    val path = Path()
    onDrawBehind {
        state.fill(path)
        // Scaling by the canvas size maps a 0..1 square onto the box, so the inner rotation pivots
        // on its centre at (0.5, 0.5).
        withTransform({ scale(size.width, size.height, Offset.Zero) }) {
            withTransform({ rotate(angle(), Offset(0.5f, 0.5f)) }) {
                drawPath(path, color())
            }
        }
    }
}

/** Hero 컴포넌트: morph fill + 전역 회전 + shared element. */
@Composable
fun Hero(
    polygon: RoundedPolygon,
    color: Color,
    modifier: Modifier = Modifier,
    pressed: Boolean = false,
    spin: Boolean = true,
    onTap: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val hero = LocalHero.current
    val motionScheme = MaterialTheme.motionScheme
    val morphSpec = motionScheme.slowSpatialSpec<Float>()

    // Keyed on polygon, so a new target cancels the running morph and starts another from the
    // current shape.
    LaunchedEffect(polygon) { hero.morph.morphTo(polygon, morphSpec) }
    val fillColor by animateColorAsState(color, motionScheme.slowEffectsSpec())
    // Pressing shrinks the whole hero to 92 percent.
    val scale by animateFloatAsState(if (pressed) 0.92f else 1f, motionScheme.fastSpatialSpec())

    // When spin turns false or reduced motion is on, the effect leaves composition and its loop is
    // cancelled.
    if (spin && !LocalReduceMotion.current) {
        LaunchedEffect(Unit) {
            // The first frame time serves as the baseline, so the first step adds only one frame's
            // delta.
            var last = withFrameMillis { it }
            while (true) {
                val t = withFrameMillis { it }
                // A 16 ms frame adds 16 × 9 / 1000 = 0.144 degrees; the modulo keeps the angle
                // within 0 to 360.
                hero.angle = (hero.angle + (t - last).toFloat() * DegreesPerSecond / 1000f) % 360f
                last = t
            }
        }
    }

    // shared element — 공유 키 "hero"로 페이지 전환 시 경계를 애니메이션.
    val sharedScope = LocalSharedScope.current
    val pageScope = LocalPageScope.current
    val sharedSpec = motionScheme.defaultSpatialSpec<Rect>()
    val sharedMod =
        if (sharedScope != null && pageScope != null) {
            with(sharedScope) {
                val sharedState = rememberSharedContentState("hero")
                // Remembered per spec, so recomposition reuses the same BoundsTransform.
                val boundsTransform = remember(sharedSpec) { BoundsTransform { _, _ -> sharedSpec } }
                Modifier.sharedElement(
                    sharedState,
                    pageScope,
                    boundsTransform = boundsTransform,
                )
            }
        } else {
            Modifier
        }

    val morph = hero.morph
    val tap =
        if (onTap != null) {
            // Keyed on onTap, so passing a new lambda restarts gesture detection.
            Modifier.pointerInput(onTap) { detectTapGestures(onTap = { onTap() }) }
        } else {
            Modifier
        }
    // The rotation applies only to the drawn path, so the content stays upright while the scale
    // layer shrinks both.
    Box(
        modifier =
        modifier
            .then(sharedMod)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .morphFill(morph, { fillColor }, { hero.angle })
            .then(tap),
        contentAlignment = Alignment.Center,
    ) {
        // The content color follows the target color at once, not the animated fillColor.
        CompositionLocalProvider(LocalContentColor provides contentColorFor(color)) { content() }
    }
}

/** 자체 MorphState를 가진 뱃지 — 폴리곤이 바뀔 때마다 모핑. */
@Composable
fun ShapeBadge(
    polygon: RoundedPolygon,
    color: Color,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val motionScheme = MaterialTheme.motionScheme
    // Remembered without a key, so the first polygon is used only at creation; later ones arrive
    // through morphTo.
    val state = remember { MorphState(polygon) }
    val spatialSpec = motionScheme.defaultSpatialSpec<Float>()
    LaunchedEffect(polygon) { state.morphTo(polygon, spatialSpec) }
    val fillColor by animateColorAsState(color, motionScheme.defaultEffectsSpec())
    // No angle is passed, so the badge keeps the default 0 degrees.
    Box(
        modifier = modifier.morphFill(state, { fillColor }),
        contentAlignment = Alignment.Center,
    ) { content() }
}
