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
) {
    // Other names some screens use for the same roles.
    val textPrimary get() = text
    val textSecondary get() = text2
    val textTertiary get() = muted
    val textMuted get() = muted
    val background get() = bg
    val bg_0d7 get() = bg
    val dark get() = text
    val brand get() = accent
    val brandBlue get() = active
    val brandIvory get() = hairline2
    val sub1 get() = text2
    val stroke1 get() = hairline2
    val grayMid get() = muted
    val grayLight1 get() = hairline1
    val surface1 get() = surface2
    val white get() = Color.White
    val accentText get() = accent
    /** Dim layer drawn over the screen around a highlighted element. */
    val overlayScrim get() = Color.Black.copy(alpha = 0.6f)
}
