package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

/**
 * Paints the karaoke backdrop for one tier; each SurfaceTier needs a branch in both `when` blocks
 * or compilation fails, so adding a tier means choosing a gradient and a beam colour.
 */
private fun DrawScope.drawKaraokeSurface(tier: SurfaceTier) {
    val bg = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF2A1136), Color(0xFF44175A)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF121A38), Color(0xFF1D2C5C)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFF201409), Color(0xFF32200C)))
    }
    val beam = when (tier) {
        SurfaceTier.ZAL -> Color(0xFFFF5FA2)
        SurfaceTier.XONA -> Color(0xFF57B6FF)
        SurfaceTier.LUX -> Color(0xFFE7C25F)
    }
    drawRect(bg)
    // Light cone from a point at the top edge spreading to two points at the bottom edge
    val beamPath = { fromX: Float, toX1: Float, toX2: Float ->
        Path().apply {
            moveTo(fromX, 0f)
            lineTo(toX1, size.height)
            lineTo(toX2, size.height)
            close()
        }
    }
    // big beams
    drawPath(beamPath(size.width * 0.22f, size.width * 0.02f, size.width * 0.4f), beam.copy(alpha = 0.13f))
    drawPath(beamPath(size.width * 0.78f, size.width * 0.6f, size.width * 0.98f), beam.copy(alpha = 0.13f))
    // tiny light points scattered in space
    val points = listOf(
        Offset(0.15f, 0.30f) to 2.2f, Offset(0.32f, 0.18f) to 1.4f, Offset(0.48f, 0.34f) to 1.8f,
        Offset(0.62f, 0.16f) to 1.4f, Offset(0.83f, 0.30f) to 2.4f, Offset(0.70f, 0.42f) to 1.2f,
        Offset(0.26f, 0.46f) to 1.2f, Offset(0.90f, 0.50f) to 1.6f,
    )
    for ((pos, r) in points) {
        // Offsets hold fractions of the surface, not pixels, so (0.15, 0.30) on a 200×100 surface
        // lands at (30, 30).
        val (px, py) = pos
        // Radii are in dp, so dots stay the same physical size while their positions scale.
        drawCircle(Color.White.copy(alpha = 0.5f), r.dp.toPx(), Offset(size.width * px, size.height * py))
    }
    // karaoke microphone, angled 30°
    val center = Offset(28.dp.toPx(), 26.dp.toPx())
    // Negative degrees turn counter-clockwise around the pivot, which sits 4 dp below the head
    // centre.
    withTransform({ rotate(-30f, center) }) {
        val c = Color.White.copy(alpha = 0.55f)
        val head = Offset(28.dp.toPx(), 22.dp.toPx())
        drawCircle(c, 8.5.dp.toPx(), head)
        val mesh = Color.Black.copy(alpha = 0.35f)
        val meshW = 1.dp.toPx()
        drawLine(mesh, head + Offset(-6.dp.toPx(), -3.dp.toPx()), head + Offset(6.dp.toPx(), -3.dp.toPx()), meshW)
        drawLine(mesh, head + Offset(-7.dp.toPx(), 1.dp.toPx()), head + Offset(7.dp.toPx(), 1.dp.toPx()), meshW)
        drawLine(mesh, head + Offset(-5.dp.toPx(), 5.dp.toPx()), head + Offset(5.dp.toPx(), 5.dp.toPx()), meshW)
        // handle
        drawRoundRect(c, head + Offset(-3.5.dp.toPx(), 8.dp.toPx()), Size(7.dp.toPx(), 4.dp.toPx()), CornerRadius(1.5.dp.toPx()))
        // Shaft tapers from 5.2 dp wide just under the handle to 2.8 dp at the bottom.
        val shaft = Path().apply {
            moveTo(head.x - 2.6.dp.toPx(), head.y + 12.dp.toPx())
            lineTo(head.x + 2.6.dp.toPx(), head.y + 12.dp.toPx())
            lineTo(head.x + 1.4.dp.toPx(), head.y + 30.dp.toPx())
            lineTo(head.x - 1.4.dp.toPx(), head.y + 30.dp.toPx())
            close()
        }
        drawPath(shaft, c)
    }
}
