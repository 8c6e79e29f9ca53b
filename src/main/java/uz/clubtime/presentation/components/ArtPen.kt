package uz.clubtime.presentation.components

import androidx.compose.ui.graphics.Color

/** A pen tinted to a theme colour with an extra opacity factor; hands out
 *  colours at a requested opacity. */
internal class ArtPen(
    val tint: Color,
    val alpha: Float,
) {
    /** The tint at its own alpha × pen alpha × [a]. */
    fun c(a: Float = 1f): Color = tint.copy(alpha = tint.alpha * alpha * a)

    /** Black at pen alpha × [a]; the tint's own alpha is not applied. */
    fun hole(a: Float = 1f): Color = Color.Black.copy(alpha = alpha * a)
}
