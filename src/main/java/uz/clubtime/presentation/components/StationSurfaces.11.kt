package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Dartboard ring: 20 stroked arc segments alternating red and green around [center].
private fun DrawScope.drawDartsRing(center: Offset, radius: Float, stroke: Float) {
    val segments = 20
    for (i in 0 until segments) {
        val color = if (i % 2 == 0) Color(0xFFC63C36) else Color(0xFF1E7A46)
        // Each segment spans 360 / 20 = 18 degrees. Segment 0 starts at 3 o'clock, and even
        // indices are red.
        val start = i * (360f / segments)
        val sweep = 360f / segments
        drawArc(
            color = color,
            startAngle = start,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2, radius * 2),
            style = Stroke(width = stroke)
        )
    }
}

/**
 * Triangle for the karaoke surface: the apex sits at [fromX], 4dp above the top edge,
 * and the base runs along the bottom edge between [toX1] and [toX2].
 */
private fun DrawScope.karaokePath(fromX: Float, toX1: Float, toX2: Float): Path =
    Path().apply {
        // A negative y puts the apex above the drawing area, so the beam enters from outside the
        // top edge.
        moveTo(fromX, -4.dp.toPx())
        lineTo(toX1, size.height)
        lineTo(toX2, size.height)
        close()
    }

// Start button background: a translucent white disc with a green "play" triangle.
private fun DrawScope.drawStartButtonBehind() {
    val s = size.minDimension

    // A radius of half the shorter side keeps the disc inside both dimensions.
    drawCircle(
        color = Color.White.copy(alpha = 0.92f),
        radius = s / 2f
    )

    val tri = Path().apply {
        // Triangle points are fractions of the shorter side measured from the top-left corner, so
        // they sit inside the centered circle only when the draw area is square.
        moveTo(s * 0.40f, s * 0.28f)
        lineTo(s * 0.40f, s * 0.72f)
        lineTo(s * 0.78f, s * 0.50f)
        close()
    }

    drawPath(tri, color = Color(0xFF0E8A4C))
}
