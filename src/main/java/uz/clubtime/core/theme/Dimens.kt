package uz.clubtime.core.theme

import androidx.compose.ui.unit.dp

/** Spacing and radii. */
object Dimens {
    // Radii
    val cardRadius = 18.dp
    val ChipRadius = 12.dp
    val SheetRadius = 24.dp
    val PhoneBezelRadius = 36.dp

    // Sizes
    val buttonMinHeight = 54.dp
    /**
     * Touch targets smaller than this should be padded up to it rather than shrinking the hit
     * area.
     */
    val MinTouchTarget = 48.dp

    // Spacing
    val screenHPadding = 16.dp
    val CardPadding = 14.dp
    val gapS = 7.dp
    val gapM = 10.dp
    val gapL = 12.dp
    @get:JvmName("gapMAlias") val GapM get() = gapM
    @get:JvmName("gapLAlias") val GapL get() = gapL
    /** Border stroke width. */
    val stroke = 1.dp
    /** Button corner radius. */
    val r_btn = ChipRadius

    /** Minimum width for action buttons. */
    val ActionButtonMinWidth = 79.dp
}
