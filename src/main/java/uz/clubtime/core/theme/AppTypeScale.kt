/*
 * Groups eight text styles into one immutable value; the extra getter names return those same
 * styles rather than holding copies.
 */
package uz.clubtime.core.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle

@Immutable
data class AppTypeScale(
    val screenTitle: TextStyle,
    val cardTitle: TextStyle,
    val heroNumber: TextStyle,
    val body: TextStyle,
    val bodyStrong: TextStyle,
    val caption: TextStyle,
    val microLabel: TextStyle,
    val mono: TextStyle,
) {
    // Other names some screens use for the same styles.
    val h3 get() = screenTitle
    val subtitle get() = cardTitle
    /**
     * Returns the same style as subtitle, so the two can never differ.
     */
    val headline get() = cardTitle
    val overline get() = microLabel
}
