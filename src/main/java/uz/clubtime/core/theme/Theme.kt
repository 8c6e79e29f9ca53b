package uz.clubtime.core.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * App-wide theme. Builds:
 *  - Material `ColorScheme` (only for internal Material defaults)
 *  - our deep token set (`LocalAppColors`) — actual palette used everywhere
 *  - the extended type scale (`LocalAppTypeScale`)
 *  - Manrope + Azeret Mono font families
 *
 * Drop the entire app inside this composable.
 */
@Composable
fun TimeClubTheme(themeMode: ThemeMode = ThemeMode.DARK, content: @Composable () -> Unit) {
    // SYSTEM is re-read on every recomposition, so the theme follows OS dark-mode changes while
    // the app runs.
    val dark = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // Status-bar / navigation-bar icon colour follows the app theme (not the OS).
    SystemBarsAppearance(dark)
    // Both the dark and light branches map the same token names, so a new token slot must be added
    // to both app colour sets or this swap breaks.
    val colors = if (dark) DarkAppColors else LightAppColors
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = colors.text,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surface2,
            error = colors.over,
        )
    } else {
        // Material roles are filled from app tokens so built-in widgets match; error maps to the
        // over token in both modes.
        lightColorScheme(
            primary = colors.text,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surface2,
            error = colors.over,
        )
    }

    // LocalAppTypeScale has no default and throws when read unprovided, so anything reading it
    // must sit inside this provider, Material content included.
    CompositionLocalProvider(
        LocalAppColors provides colors,
        LocalAppTypeScale provides appTypeScale(),
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = appMaterialTypography(),
            content = content,
        )
    }
}
