package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the computer-style station surface: gradient background, a grid of key outlines
// with the WASD keys highlighted, a glowing bar near the bottom and a column of trace lines.
private fun drawComputerSurface(drawScope: DrawScope, tier: SurfaceTier) {
    val colors = when (tier) {
        SurfaceTier.ZAL -> listOf(Color(0xFF131A24), Color(0xFF1A2433))
        SurfaceTier.XONA -> listOf(Color(0xFF181227), Color(0xFF251B3C))
        SurfaceTier.LUX -> listOf(Color(0xFF19160F), Color(0xFF262014))
    }
    val accent = surfaceTierAccent(tier)
    drawScope.drawRect(brush = Brush.verticalGradient(colors))

    val keySize = with(drawScope) { 11.dp.toPx() }
    val keyGap = with(drawScope) { 3.5.dp.toPx() }
    val cols = 6
    val gridWidth = cols * (keySize + keyGap)
    // The grid is right-aligned with a 16dp margin; gridWidth includes a trailing gap, so the
    // visible right margin is 16dp plus keyGap. On surfaces narrower than the grid, startX goes
    // negative and keys clip.
    val startX = drawScope.size.width - with(drawScope) { 16.dp.toPx() } - gridWidth
    val startY = with(drawScope) { 14.dp.toPx() }
    // Pairs are (col, row): column 1 on row 0 and columns 0–2 on row 1 form the W over A-S-D,
    // matching the (col to row) lookup below.
    val lit = setOf(1 to 0, 0 to 1, 1 to 1, 2 to 1)
    for (row in 0 until 3) {
        for (col in 0 until cols) {
            val isLit = (col to row) in lit
            drawScope.drawRoundRect(
                color = if (isLit) accent.copy(alpha = 0.55f) else accent.copy(alpha = 0.14f),
                topLeft = Offset(
                    startX + col * (keySize + keyGap),
                    startY + row * (keySize + keyGap),
                ),
                size = Size(keySize, keySize),
                cornerRadius = CornerRadius(with(drawScope) { 2.5.dp.toPx() }),
                style = Stroke(width = with(drawScope) { if (isLit) 1.4.dp.toPx() else 1.dp.toPx() }),
            )
        }
    }

    val padX = with(drawScope) { 12.dp.toPx() }
    drawScope.drawRoundRect(
        brush = Brush.horizontalGradient(
            listOf(accent.copy(alpha = 0f), accent.copy(alpha = 0.65f), accent.copy(alpha = 0f)),
        ),
        topLeft = Offset(padX, drawScope.size.height - with(drawScope) { 5.5.dp.toPx() }),
        size = Size(drawScope.size.width - padX * 2, with(drawScope) { 3.dp.toPx() }),
        cornerRadius = CornerRadius(with(drawScope) { 2.dp.toPx() }),
    )

    val traceColor = accent.copy(alpha = 0.22f)
    val traceWidth = with(drawScope) { 1.3.dp.toPx() }
    // Each trace starts 16dp below the previous one (26, 42, 58dp), ending in a 10dp drop and a
    // dot centred 12dp down, so the dot's 2.2dp radius touches the drop's end.
    var y = with(drawScope) { 26.dp.toPx() }
    listOf(34.dp, 52.dp, 22.dp).forEach { runLength ->
        val runPx = with(drawScope) { runLength.toPx() }
        drawScope.drawLine(traceColor, Offset(with(drawScope) { 14.dp.toPx() }, y), Offset(with(drawScope) { 14.dp.toPx() } + runPx, y), traceWidth)
        drawScope.drawLine(traceColor, Offset(with(drawScope) { 14.dp.toPx() } + runPx, y), Offset(with(drawScope) { 14.dp.toPx() } + runPx, y + with(drawScope) { 10.dp.toPx() }), traceWidth)
        drawScope.drawCircle(traceColor, radius = with(drawScope) { 2.2.dp.toPx() }, center = Offset(with(drawScope) { 14.dp.toPx() } + runPx, y + with(drawScope) { 12.dp.toPx() }))
        y += with(drawScope) { 16.dp.toPx() }
    }
}
