package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the PlayStation-style surface for a tier: a gradient backdrop, stacked rounded bars,
// a top accent bar, and triangle, circle, cross and square symbols.
private fun DrawScope.drawPlaystationSurface(tier: SurfaceTier) {
    val bg = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF121A31), Color(0xFF1B2A50)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF1E1233), Color(0xFF33204F)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFF1A1712), Color(0xFF2A241A)))
    }
    val accent = surfaceTierAccent(tier)

    drawRect(bg)

    // Korpus: yuqoriga surilgan 3 qavat (chuqurlik effekti)
    val bodyPad = 12.dp.toPx()
    // Layer 3 is drawn first, so it is tallest (17dp), faintest-bottom and highest (6dp above
    // bodyPad); layer 1 (9dp, alpha 0.05) lands on top.
    for (layer in 3 downTo 1) {
        val alpha = 0.05f * layer
        drawRoundRect(
            color = accent.copy(alpha = alpha),
            topLeft = Offset(bodyPad, bodyPad - layer * 2.dp.toPx()),
            size = Size(size.width - bodyPad * 2, 5.dp.toPx() + layer * 4.dp.toPx()),
            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
        )
    }

    // Yuqori LED chizig'i — tier rangida
    drawRoundRect(
        brush = Brush.horizontalGradient(
            listOf(accent.copy(alpha = 0.25f), accent, accent.copy(alpha = 0.25f))
        ),
        topLeft = Offset(bodyPad, bodyPad),
        size = Size(size.width - bodyPad * 2, 4.dp.toPx()),
        cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
    )

    // PlayStation harf-belgilari: ▲ ○ ✕ ▢ — diskret, tartibli
    val symbolColor = accent.copy(alpha = 0.36f)
    // Symbol size; each symbol slot is s * 2.1 wide, giving a 1.1 * s gap between the four glyphs.
    val s = 7.dp.toPx()
    val symbolCenterY = (size.height - 64.dp.toPx()).coerceAtLeast(size.height * 0.35f)
    // Hugs the bottom 64dp above the base, but on short surfaces never rises above 35% of the
    // height, so the symbols stay low.
    val startX = size.width - 16.dp.toPx() - s * 2.1f * 4
    val strokeW = 1.6f.dp.toPx()
    fun stroke() = Stroke(width = strokeW)

    // ▲ uchburchak
    val tri = Path().apply {
        // The triangle, cross and square share the span from -0.55 * s to +0.75 * s around
        // symbolCenterY, so all four glyphs line up vertically.
        moveTo(startX, symbolCenterY + s * 0.75f)
        lineTo(startX + s, symbolCenterY + s * 0.75f)
        lineTo(startX + s / 2f, symbolCenterY - s * 0.55f)
        close()
    }
    drawPath(tri, symbolColor, style = stroke())

    // ○ doira
    drawCircle(
        color = symbolColor,
        radius = s * 0.72f,
        center = Offset(startX + s * 2.1f + s / 2f, symbolCenterY + s * 0.1f),
        style = stroke()
    )

    // ✕ krest
    val xOff = startX + s * 2.1f * 2
    drawLine(symbolColor, Offset(xOff, symbolCenterY - s * 0.55f), Offset(xOff + s, symbolCenterY + s * 0.75f), strokeWidth = strokeW)
    drawLine(symbolColor, Offset(xOff + s, symbolCenterY - s * 0.55f), Offset(xOff, symbolCenterY + s * 0.75f), strokeWidth = strokeW)

    // ▢ kvadrat
    drawRect(
        color = symbolColor,
        topLeft = Offset(startX + s * 2.1f * 3, symbolCenterY - s * 0.55f),
        size = Size(s, s * 1.3f),
        style = stroke()
    )
}
