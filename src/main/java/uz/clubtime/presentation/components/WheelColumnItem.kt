/*
 * Draws one row of a wheel picker: the label for an index, faded and shrunk by its row distance
 * from the centred index, which is read from a shared State so rows update as the wheel scrolls.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppTheme
import kotlin.math.abs
import kotlin.math.max

private class WheelColumnItem(
  private val label: (Int) -> String,
  private val itemHeight: Dp,
  private val centerIndex: State<Int>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // Example: centre 5, index 7 gives distance 2.
    val distance = abs(index - centerIndex.value)
    val isCenter = index == centerIndex.value
    // Alpha falls 0.28 per row from 0.9, floored at 0.25: distance 1 gives 0.62, distance 3 clamps
    // to 0.25.
    Text(
      text = label(index),
      modifier =
        Modifier.fillMaxWidth()
          .height(itemHeight)
          .padding(top = 6.dp)
          .alpha(if (isCenter) 1f else max(0.9f - distance * 0.28f, 0.25f))
          .graphicsLayer(
            remember<GraphicsLayerScope.() -> Unit>(isCenter, distance) {
              {
                // Scale drops 0.1 per row, floored at 0.7: distance 2 gives 0.8, distance 4 or
                // more gives 0.7.
                val scale = if (isCenter) 1f else max(1f - distance * 0.1f, 0.7f)
                scaleX = scale
                scaleY = scale
              }
            }
          ),
      color = AppTheme.colors.text,
      textAlign = TextAlign.Center,
      style = AppTheme.type.mono,
    )
  }
}
