/*
 * Wraps the app's content in Material 3 Expressive theming, using dark colours when the system is
 * dark. It also provides LocalReduceMotion, which is true when the system animator duration scale
 * is 0.
 */
package com.cylavik.adcleaner.ui

import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/** 系统关掉了动画（动画时长缩放为 0）时为 true。 */
val LocalReduceMotion = staticCompositionLocalOf { false }

/** 应用主题：M3 Expressive（含 motionScheme），深色跟随系统。 */
@Composable
fun AacTheme(content: @Composable () -> Unit) {
    val resolver = LocalContext.current.contentResolver
    // Keyed only on the resolver, so the scale is read once, and a later change in system settings
    // is not seen while this call stays composed.
    val reduce = remember(resolver) {
        // A missing setting reads as 1f, so motion stays on.
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
    CompositionLocalProvider(LocalReduceMotion provides reduce) {
        MaterialExpressiveTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else null, content = content)
    }
}
