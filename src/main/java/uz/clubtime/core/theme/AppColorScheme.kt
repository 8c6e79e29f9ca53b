/*
 * Builds one dark and one light AppColorPalette from the AppColors tokens and publishes the active
 * one through LocalAppColors. Because it is a staticCompositionLocalOf, providing a different
 * palette recomposes the whole subtree under the provider instead of tracking individual reads.
 */
package uz.clubtime.core.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Neutrals come from AppColors.Dark, where BgTop and OnButton both equal Bg, so the background is
 * flat and filled-button text uses the background color.
 */
val DarkAppColors = AppColorPalette(
    bg = AppColors.Dark.Bg,
    bgTop = AppColors.Dark.BgTop,
    surface = AppColors.Dark.Surface,
    surface2 = AppColors.Dark.Surface2,
    hairline1 = AppColors.Dark.Hairline1,
    hairline2 = AppColors.Dark.Hairline2,
    text = AppColors.Dark.Text,
    text2 = AppColors.Dark.Text2,
    muted = AppColors.Dark.Muted,
    onButton = AppColors.Dark.OnButton,
    accent = AppColors.Accent,
    free = AppColors.Free,
    freeGlow = AppColors.FreeGlow,
    active = AppColors.Active,
    approaching = AppColors.Approaching,
    over = AppColors.Over,
    paused = AppColors.Paused,
    telegram = AppColors.Telegram,
    isDark = true,
)

/**
 * Only the neutrals and isDark differ from DarkAppColors; accent and state fields reuse the same
 * AppColors values, so switching mode leaves state colors unchanged.
 */
val LightAppColors = AppColorPalette(
    bg = AppColors.Light.Bg,
    bgTop = AppColors.Light.BgTop,
    surface = AppColors.Light.Surface,
    surface2 = AppColors.Light.Surface2,
    hairline1 = AppColors.Light.Hairline1,
    hairline2 = AppColors.Light.Hairline2,
    text = AppColors.Light.Text,
    text2 = AppColors.Light.Text2,
    muted = AppColors.Light.Muted,
    onButton = AppColors.Light.OnButton,
    accent = AppColors.Accent,
    free = AppColors.Free,
    freeGlow = AppColors.FreeGlow,
    active = AppColors.Active,
    approaching = AppColors.Approaching,
    over = AppColors.Over,
    paused = AppColors.Paused,
    telegram = AppColors.Telegram,
    isDark = false,
)

/** Defaults to the dark palette. */
val LocalAppColors = staticCompositionLocalOf { DarkAppColors }
