package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the billiard table surface for a given tier: the rail gradient, the felt with its
// rounded corners and radial shading, the pockets, and the sight marks.
private fun DrawScope.drawBilliardSurface(tier: SurfaceTier) {
    val t = 15.dp.toPx() // rail thickness
    val rail = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF7A4F2A), Color(0xFF553317)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF463122), Color(0xFF2C1E13)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFFE0BC66), Color(0xFF97772C)))
    }
    val feltC = when (tier) {
        SurfaceTier.ZAL -> Color(0xFF2E9457) to Color(0xFF14603A)
        SurfaceTier.XONA -> Color(0xFF2273B8) to Color(0xFF134B7E)
        SurfaceTier.LUX -> Color(0xFF8F3049) to Color(0xFF541A2C)
    }
    drawRect(rail)
    // The felt is inset by the rail thickness on every side, so the rail gradient drawn underneath
    // stays visible as the border.
    val felt = Rect(t, t, size.width - t, size.height - t)
    val cr = 10.dp.toPx() // felt corner radius
    val feltPath = Path().apply { addRoundRect(RoundRect(felt, CornerRadius(cr, cr))) }
    // The felt gradient radius is 62% of the width, so on a 300px-wide table it reaches 186px from
    // the centre and the corners come out darkest.
    drawPath(
        feltPath,
        Brush.radialGradient(
            listOf(feltC.first, feltC.second),
            center = Offset(size.width / 2f, size.height / 2f),
            radius = size.width * 0.62f,
        ),
    )
    // Only the LUX tier gets a thin gold outline traced along the felt's rounded edge, drawn after
    // the felt fill so it sits on top.
    if (tier == SurfaceTier.LUX) {
        drawPath(feltPath, Color(0xFFEDD188).copy(alpha = 0.75f), style = Stroke(width = 1.4f.dp.toPx()))
    }
    // 6 pockets: four corners plus the middle of each long rail.
    val r = 8.dp.toPx() // pocket radius
    // Corner pockets are centred on the felt corners, so half of each sits on the rail. The middle
    // pockets sit 0.35·r further out, into the rail; with r = 8dp that is about 2.8dp.
    listOf(
        Offset(t, t), Offset(size.width - t, t),
        Offset(t, size.height - t), Offset(size.width - t, size.height - t),
        Offset(size.width / 2f, t - r * 0.35f),
        Offset(size.width / 2f, size.height - t + r * 0.35f),
    ).forEach { c ->
        drawCircle(Color(0xFF3A2C1C), radius = r + 2.dp.toPx(), center = c)
        // Each pocket is a dark hole drawn over a ring 2dp wider, so the ring shows only as a rim.
        drawCircle(Color(0xFF0B0B0D), radius = r, center = c)
    }
    // Sight marks on the rails.
    val sight = if (tier == SurfaceTier.LUX) Color(0xFFFFF3CC) else Color(0xFFE8DDC4)
    // The sight marks sit at quarter and eighth fractions of the width, skipping the centre where
    // the middle pockets are. They are centred in the rail's thickness, at t/2 from each long
    // edge.
    listOf(0.25f, 0.375f, 0.625f, 0.75f).forEach { f ->
        drawCircle(sight.copy(alpha = 0.85f), radius = 1.6f.dp.toPx(), center = Offset(size.width * f, t / 2f))
        drawCircle(sight.copy(alpha = 0.85f), radius = 1.6f.dp.toPx(), center = Offset(size.width * f, size.height - t / 2f))
    }
}
