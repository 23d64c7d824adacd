package com.cylavik.adcleaner.ui

import androidx.compose.material3.MaterialShapes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** 主视觉星形的状态：变形与旋转角度。 */
class HeroState {
    /** 星形的变形状态。 */
    val morph = MorphState(MaterialShapes.Cookie12Sided)

    /** 当前旋转角度。 */
    var angle by mutableFloatStateOf(0f)
}
