package uz.clubtime.core.theme

import androidx.compose.ui.graphics.Color

/**
 * Raw palette sources.
 *
 * The accent and state colors are mode-invariant and kept as top-level vals.
 * The neutral roles are split per mode under [Dark] and [Light].
 */
@Suppress("MagicNumber")
object AppColors {
    // ── Accent & state — mode-invariant ──
    val Free       = Color(0xFF2FB37F)              // FREE accent — green
    /**
     * Same RGB as Free with alpha byte 0x2E, which is 46/255, about 18%.
     */
    val FreeGlow   = Color(0x2E2FB37F)              // FREE glow tint (~18% alpha)
    val Active     = Color(0xFF3B77F0)              // ACTIVE accent — blue
    val Approaching = Color(0xFFD19A1E)             // APPROACHING accent — amber
    val Over       = Color(0xFFE5484D)              // OVER accent — red
    val Paused     = Color(0xFF8C93A1)              // PAUSED accent — grey
    val Telegram   = Color(0xFF2AABEE)              // Telegram chip background
    /**
     * Equal to Active by value but a separate val, so changing one does not change the other.
     */
    val Accent     = Color(0xFF3B77F0)              // app accent (== ACTIVE)

    // ── Plate gradients (mode-invariant start/end pairs) ──
    object Plate {
        val activeStart = Color(0xFF3E77E8)
        val activeEnd   = Color(0xFF2153C4)

        val vipStart    = Color(0xFFD9A62E)
        val vipEnd      = Color(0xFFA96D0F)

        val overStart   = Color(0xFFE4544E)
        val overEnd     = Color(0xFFBE2E33)

        val pausedStart = Color(0xFF5E6673)
        val pausedEnd   = Color(0xFF3F4652)
        // The alpha passed to copy replaces the 0xFF alpha of the literal, so the scrim is the
        // same RGB at 62% opacity.
        val pausedScrim = Color(0xFF333A46).copy(alpha = 0.62f) // #333A46 scrim at 62% alpha

        val onPlate     = Color(0xFFFFFFFF)            // text on any plate
        val chip        = Color(0x38000000)            // black, ~22% alpha
        val track       = Color(0x40000000)            // progress track, black 25% alpha
        val button      = Color(0x47000000)            // black, ~28% alpha
        val progress    = Color(0xFFFFFFFF)            // foreground
        // Alpha byte 0x73 is 115/255, which is 0.45.
        val progressBar = Color(0x73FFFFFF)            // rgba(255,255,255,0.45)
    }

    // ── Dark ──
    object Dark {
        // Structural surfaces. BgTop matches Bg, so the background is flat.
        val Bg        = Color(0xFF0B0E13)
        /**
         * Equal to Bg, so a Bg-to-BgTop gradient renders as a flat fill; give BgTop its own value
         * to show a gradient.
         */
        val BgTop     = Bg
        val Surface   = Color(0xFF161B23)
        val Surface2  = Color(0xFF1D242E)
        // Hairlines — white-opacity form.
        val Hairline1 = Color(0x14FFFFFF)
        val Hairline2 = Color(0x21FFFFFF)
        // Text — primary / secondary / muted.
        val Text      = Color(0xFFEDF0F5)
        val Text2     = Color(0xFF9AA4B2)
        val Muted     = Color(0xFF5F6875)
        // Foreground on filled buttons — the dark bg token.
        val OnButton  = Bg
        @get:JvmName("bgAlias") val bg get() = Bg
    }

    // ── Light ──
    object Light {
        val Bg        = Color(0xFFEFF1F5)
        /**
         * Equal to Bg, so the light background is flat as well.
         */
        val BgTop     = Bg
        val Surface   = Color(0xFFFFFFFF)
        val Surface2  = Color(0xFFE9EDF3)
        // Hairlines — the text color at low opacity.
        val Hairline1 = Color(0x17131722)
        /**
         * The low bytes 131722 match Light.Text; alpha 0x26 is 38/255, about 15%, against 0x17
         * (about 9%) for Hairline1.
         */
        val Hairline2 = Color(0x26131722)
        // Text — primary / secondary / muted.
        val Text      = Color(0xFF131722)
        val Text2     = Color(0xFF5E6674)
        val Muted     = Color(0xFF98A0AE)
        // Foreground on filled buttons — the light bg token.
        val OnButton  = Bg
    }
}
