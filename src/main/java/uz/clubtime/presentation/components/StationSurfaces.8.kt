package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Darts stansiyasi yuzasi: tier rangidagi vertikal gradient fon va
 * o'ng tomonda kod bilan chizilgan nishon taxtasi.
 */
private fun DrawScope.drawDartsSurface(tier: SurfaceTier) {
    // Nishon halqasi: 20 ta sektor bo'yicha navbatma-navbat rangli yoy.
    fun ring(c: Offset, radius: Float, width: Float) {
        // 20 arcs of 18 degrees each cover the full 360 degrees, so the sectors close with no gap.
        repeat(20) { k ->
            drawArc(
                color = if (k % 2 == 0) Color(0xFFC63C36) else Color(0xFF1E7A46),
                startAngle = k * 18f,
                sweepAngle = 18f,
                useCenter = false,
                topLeft = Offset(c.x - radius, c.y - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = width),
            )
        }
    }

    // The when has no else, so a new SurfaceTier value must get its own gradient here before this
    // compiles.
    val bg = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF262019), Color(0xFF171310)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF1E2229), Color(0xFF14171C)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFF1D1912), Color(0xFF12100A)))
    }
    // The background is drawn first because every later draw call paints over it.
    drawRect(brush = bg)
    val c = Offset(size.width * 0.8f, size.height * 0.42f)
    // A radius of 0.6 of the height around a center at 0.42 reaches past both the top edge (0.42 −
    // 0.6 < 0) and the bottom edge (0.42 + 0.6 = 1.02).
    val rr = size.height * 0.6f
    // LUX uchun oltinrang sim, qolganlarda kumushrang
    val wire = if (tier == SurfaceTier.LUX) Color(0xFFE3C575) else Color(0xFFB9BEC6)
    // 20 ta sektor — to'q va och ranglar navbatma-navbat
    repeat(20) { k ->
        drawArc(
            color = if (k % 2 == 0) Color(0xFF23201B) else Color(0xFFE4D8BC),
            startAngle = k * 18f,
            sweepAngle = 18f,
            useCenter = true,
            topLeft = Offset(c.x - rr, c.y - rr),
            size = Size(rr * 2, rr * 2),
        )
    }
    // The stroke is centered on the radius, so this band spans 0.935 to 1.005 of rr and pokes
    // slightly past the board edge.
    ring(c, rr * 0.97f, rr * 0.07f)
    ring(c, rr * 0.6f, rr * 0.07f)
    // markaz (bull)
    drawCircle(color = Color(0xFF1E7A46), radius = rr * 0.12f, center = c)
    // Drawn after the green circle so the smaller red center stays visible on top.
    drawCircle(color = Color(0xFFC63C36), radius = rr * 0.055f, center = c)
    // sim chegaralar
    drawCircle(
        color = wire.copy(alpha = 0.8f),
        radius = rr,
        center = c,
        style = Stroke(width = 1.6.dp.toPx()),
    )
    // The wire circles come last so they sit over the rings and the bull.
    drawCircle(
        color = wire.copy(alpha = 0.5f),
        radius = rr * 0.6f,
        center = c,
        style = Stroke(width = 1.dp.toPx()),
    )
    drawCircle(
        color = wire.copy(alpha = 0.5f),
        radius = rr * 0.12f,
        center = c,
        style = Stroke(width = 1.dp.toPx()),
    )
}
