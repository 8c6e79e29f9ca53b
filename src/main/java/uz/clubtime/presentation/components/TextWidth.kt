/*
 * Measures the single-line pixel width of a string in a style and converts it to dp, caching it
 * per text, style and density.
 */
package uz.clubtime.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp

/** The rendered single-line width of [text] in [style], in dp. */
@Composable
fun textWidthDp(text: String, style: TextStyle): Dp {
  val measurer = rememberTextMeasurer()
  val density = LocalDensity.current
  return remember(text, style, density) {
    // With maxLines = 1, any text after a line break is dropped from the measured width.
    with(density) { measurer.measure(AnnotatedString(text), style, maxLines = 1).size.width.toDp() }
  }
}
