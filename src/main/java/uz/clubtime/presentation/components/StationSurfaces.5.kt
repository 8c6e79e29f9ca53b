package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws the background, gradient band, horizon line and perspective grid of a VR station surface.
private fun DrawScope.drawVrSurface(tier: SurfaceTier) {
    // The when has no else branch, so a new SurfaceTier must get its own gradient here.
    val bg = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF0D1022), Color(0xFF161A38)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF150E27), Color(0xFF241743)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFF161310), Color(0xFF23200F)))
    }
    val accent = surfaceTierAccent(tier)
    drawRect(bg)

    // The horizon sits at 46% of the height, and the neon band spans 12dp either side of it.
    val horizonY = size.height * 0.46f

    // Neon horizon band
    drawRect(
        Brush.verticalGradient(
            listOf(accent.copy(alpha = 0f), accent.copy(alpha = 0.30f), accent.copy(alpha = 0f)),
            startY = horizonY - 12.dp.toPx(),
            endY = horizonY + 12.dp.toPx(),
        ),
        topLeft = Offset(0f, horizonY - 12.dp.toPx()),
        size = Size(size.width, 24.dp.toPx()),
    )
    drawLine(
        accent.copy(alpha = 0.75f),
        Offset(0f, horizonY),
        Offset(size.width, horizonY),
        strokeWidth = 1.4.dp.toPx(),
    )

    // Perspective grid — lines fan out from the horizon toward the bottom edge
    val gridColor = accent.copy(alpha = 0.22f)
    val cx = size.width / 2f
    for (i in -6..6) {
        // Top ends of the 13 fan lines are 4.8dp apart at the horizon and bottom ends are 34dp
        // apart, so outer lines run past the side edges.
        val tx = cx + i * 12.dp.toPx() * 0.4f
        val bx = cx + i * 34.dp.toPx()
        drawLine(gridColor, Offset(tx, horizonY), Offset(bx, size.height), strokeWidth = 1.dp.toPx())
    }
    // Horizontal rows, spaced wider the closer they get to the viewer
    var y = horizonY + 6.dp.toPx()
    var step = 7.dp.toPx()
    while (y < size.height) {
        drawLine(gridColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
        y += step
        // Each row's gap grows 1.45x, so with a 7dp first gap the rows sit about 6, 13, 23, 38 and
        // 59dp below the horizon, and the loop ends after a few passes.
        step *= 1.45f
    }
}
