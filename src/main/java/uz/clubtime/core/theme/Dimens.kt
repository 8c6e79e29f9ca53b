package uz.clubtime.core.theme

import androidx.compose.ui.unit.dp

/** Spacing and radii. */
object Dimens {
    // Radii
    val CardRadius = 18.dp
    val ChipRadius = 12.dp
    val SheetRadius = 24.dp
    val PhoneBezelRadius = 36.dp

    // Sizes
    val ButtonMinHeight = 54.dp
    /**
     * Touch targets smaller than this should be padded up to it rather than shrinking the hit
     * area.
     */
    val MinTouchTarget = 48.dp

    // Spacing
    val ScreenHPadding = 16.dp
    val CardPadding = 14.dp
    val GapS = 7.dp
    val GapM = 10.dp
    val GapL = 12.dp

    /** Minimum width for action buttons. */
    val ActionButtonMinWidth = 79.dp
}
