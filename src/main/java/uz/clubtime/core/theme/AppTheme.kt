package uz.clubtime.core.theme

import androidx.compose.runtime.Composable

/** Token accessors used by feature screens. */
object AppTheme {
    /**
     * Reads the palette from the nearest composition provider, so it is only callable from
     * composable code.
     */
    val colors: AppColorPalette
        @Composable get() = LocalAppColors.current

    val type: AppTypeScale
        @Composable get() = LocalAppTypeScale.current
}
