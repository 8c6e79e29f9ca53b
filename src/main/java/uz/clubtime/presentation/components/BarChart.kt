/*
 * Draws the values as equal-width rounded bars, scaled against the largest value and
 * bottom-aligned in a 140 dp canvas, with the first peak bar highlighted.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppTheme

/** Bar chart of [values]; the highest bar is drawn in [peakColor], the rest in a faded [barColor]. */
@Composable
fun BarChart(
    values: List<Long>,
    modifier: Modifier = Modifier,
    barColor: Color = AppTheme.colors.accent,
    peakColor: Color = AppTheme.colors.free,
) {
    // The floor of 1 avoids dividing by zero when every value is zero, and an empty list also
    // falls back to 1.
    val max = (values.maxOrNull() ?: 1L).coerceAtLeast(1L)
    // indexOf finds the first occurrence of the maximum, so ties highlight only the leftmost bar;
    // an empty list gives -1, which matches no bar.
    val peakIndex = values.indexOf(values.maxOrNull())
    Canvas(modifier = modifier.fillMaxWidth().height(140.dp)) {
        if (values.isEmpty()) return@Canvas
        val gap = 3.dp.toPx()
        // For example, a 300px width, 6px gap and 5 values give (300 - 24) / 5 = 55.2px per bar.
        val barWidth = (size.width - gap * (values.size - 1)) / values.size
        values.forEachIndexed { i, v ->
            val h = (v.toFloat() / max.toFloat()) * size.height
            val x = i * (barWidth + gap)
            val color = if (i == peakIndex) peakColor else barColor.copy(alpha = 0.55f)
            drawRoundRect(
                color = color,
                topLeft = Offset(x, size.height - h),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
            )
        }
    }
}
