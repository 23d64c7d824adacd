/*
 * Animates a shape between rounded polygons: morphTo builds a Morph from the last target to the
 * new polygon and runs progress from 0 to 1, while fill writes the blended outline at the current
 * progress into a Path.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.material3.toPath
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Path
import androidx.graphics.shapes.Morph
import androidx.graphics.shapes.RoundedPolygon

class MorphState(initial: RoundedPolygon) {
    private var target = initial
    private var morph by mutableStateOf(Morph(initial, initial))
    private val progress = Animatable(1f)

    // 把当前形变进度下的轮廓写入 path
    fun fill(path: Path): Path = morph.toPath(progress = progress.value, path)

    // 从当前目标形状形变到 polygon；已是目标则不动
    suspend fun morphTo(polygon: RoundedPolygon, spec: AnimationSpec<Float>) {
        // This compares by identity, so an equal but distinct polygon still restarts the morph.
        if (polygon === target) return
        morph = Morph(start = target, end = polygon)
        target = polygon
        progress.snapTo(0f)
        progress.animateTo(1f, spec)
    }
}
