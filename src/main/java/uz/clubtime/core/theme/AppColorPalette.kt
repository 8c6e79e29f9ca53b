package uz.clubtime.core.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Theme-aware palette: the per-mode neutrals from `AppColors.Dark`/`AppColors.Light`, the mode-invariant
 * accent and state colors, and the mode flag. Exposed via [LocalAppColors].
 */
@Immutable
data class AppColorPalette(
    val bg: Color,
    val bgTop: Color,
    val surface: Color,
    val surface2: Color,
    val hairline1: Color,
    val hairline2: Color,
    val text: Color,
    val text2: Color,
    val muted: Color,
    /** Foreground on filled buttons; equals the mode's background color. */
    val onButton: Color,
    val accent: Color,
    val free: Color,
    val freeGlow: Color,
    val active: Color,
    val approaching: Color,
    val over: Color,
    val paused: Color,
    val telegram: Color,
    val isDark: Boolean,
)
