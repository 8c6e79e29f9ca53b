/*
 * Builds the app's text styles from bundled font resources and shares them through a composition
 * local. Two font families, a proportional one with five weights and a monospaced one with four,
 * feed appTypeScale, which fills the eight styles of AppTypeScale. appMaterialTypography maps part
 * of that scale onto Material3 slots. TimeClubTheme provides both results, so LocalAppTypeScale
 * only resolves inside it. The font builders are composable because the resource Font call is, so
 * every function here must run during composition.
 */
package uz.clubtime.core.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.Font
import timeclub.composeapp.generated.resources.Res
import timeclub.composeapp.generated.resources.azeret_mono_bold
import timeclub.composeapp.generated.resources.azeret_mono_medium
import timeclub.composeapp.generated.resources.azeret_mono_regular
import timeclub.composeapp.generated.resources.azeret_mono_semibold
import timeclub.composeapp.generated.resources.manrope_bold
import timeclub.composeapp.generated.resources.manrope_extrabold
import timeclub.composeapp.generated.resources.manrope_medium
import timeclub.composeapp.generated.resources.manrope_regular
import timeclub.composeapp.generated.resources.manrope_semibold

/**
 * Extended type scale that matches the design system, exposed through a
 * separate `CompositionLocal`.
 */
val LocalAppTypeScale = staticCompositionLocalOf<AppTypeScale> {
    // With no default, any read outside a provider throws this error during composition. Being
    // static, a newly provided value recomposes the whole subtree, not just the readers.
    error("AppTypeScale not provided — wrap content in TimeClubTheme")
}

// ─── Font families ───────────────────────────────────────────────────────
//
// Built from the bundled font resources so all downstream `TextStyle`s
// can reference them.

@Composable
fun appFontFamily(): FontFamily = FontFamily(
    Font(Res.font.manrope_regular, FontWeight.Normal),
    Font(Res.font.manrope_medium, FontWeight.Medium),
    Font(Res.font.manrope_semibold, FontWeight.SemiBold),
    Font(Res.font.manrope_bold, FontWeight.Bold),
    Font(Res.font.manrope_extrabold, FontWeight.ExtraBold),
)

/**
 * Registers only Normal through Bold; the scale asks this family for Bold and Medium.
 */
@Composable
fun monoFontFamily(): FontFamily = FontFamily(
    Font(Res.font.azeret_mono_regular, FontWeight.Normal),
    Font(Res.font.azeret_mono_medium, FontWeight.Medium),
    Font(Res.font.azeret_mono_semibold, FontWeight.SemiBold),
    Font(Res.font.azeret_mono_bold, FontWeight.Bold),
)

/**
 * Rebuilds both families on every call. TimeClubTheme and appMaterialTypography each call it, so
 * one theme pass builds the scale twice.
 */
@Composable
fun appTypeScale(): AppTypeScale {
    val ui = appFontFamily()
    val mono = monoFontFamily()
    // heroNumber's -0.04em spacing scales with size: at 34sp each character is pulled in by about
    // 1.36sp, while microLabel adds a fixed 0.8sp.
    return AppTypeScale(
        screenTitle = TextStyle(
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = ui,
        ),
        cardTitle = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = ui,
        ),
        heroNumber = TextStyle(
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = mono,
            letterSpacing = (-0.04).em,
        ),
        body = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = ui,
        ),
        bodyStrong = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = ui,
        ),
        caption = TextStyle(
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = ui,
        ),
        microLabel = TextStyle(
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = ui,
            letterSpacing = 0.8.sp,
        ),
        mono = TextStyle(
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = mono,
        ),
    )
}

/** Bridges Compose Material3's `Typography` for any built-in widgets we might use. */
@Composable
fun appMaterialTypography(): Typography {
    // Uses the same scale so Material widgets share the app's faces; body fills both bodyLarge and
    // bodyMedium.
    val s = appTypeScale()
    // Slots not set here keep the Material3 defaults, which don't use the app font families.
    return Typography(
        titleLarge = s.screenTitle,
        titleMedium = s.cardTitle,
        bodyLarge = s.body,
        bodyMedium = s.body,
        labelMedium = s.caption,
        labelSmall = s.microLabel,
    )
}

/** Display family for price labels; the Sora face is not bundled, so the platform sans-serif stands in. */
val Sora: FontFamily = FontFamily.SansSerif
