package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the tennis court surface for a given tier: the gradient base, the boundary
// lines, the net with its mesh and posts.
private fun DrawScope.drawTennisSurface(tier: SurfaceTier) {
    val top = when (tier) {
        SurfaceTier.ZAL -> Color(0xFF1E6FB4)
        SurfaceTier.XONA -> Color(0xFF1F8A58)
        SurfaceTier.LUX -> Color(0xFF34393F)
    }
    val bottom = when (tier) {
        SurfaceTier.ZAL -> Color(0xFF114A80)
        SurfaceTier.XONA -> Color(0xFF126140)
        SurfaceTier.LUX -> Color(0xFF1F2328)
    }
    // The LUX tier uses the same gold for lines and posts, and every other tier uses white.
    val lines = if (tier == SurfaceTier.LUX) Color(0xFFE3C575) else Color.White
    drawRect(brush = Brush.verticalGradient(listOf(top, bottom)))

    // Every mark below is placed relative to this inset, so a change moves the whole layout and
    // scales with screen density.
    val inset = 11.dp.toPx()

    // Tashqi chegara
    drawRoundRect(
        color = lines.copy(alpha = 0.90f),
        topLeft = Offset(inset, inset),
        size = Size(size.width - inset * 2f, size.height - inset * 2f),
        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
        style = Stroke(width = 2.2.dp.toPx())
    )

    // O'rta chiziq (service line)
    val middleY = size.height / 2f
    drawLine(
        color = lines.copy(alpha = 0.55f),
        start = Offset(inset, middleY),
        end = Offset(size.width - inset, middleY),
        strokeWidth = 1.4.dp.toPx()
    )

    val netWidth = 9.dp.toPx()
    val netX = size.width / 2f

    // To'r bandi
    drawRect(
        color = Color.White.copy(alpha = 0.14f),
        topLeft = Offset(netX - netWidth / 2f, inset * 0.4f),
        size = Size(netWidth, size.height - inset * 0.8f)
    )

    // To'r: gorizontal va vertikal chiziqlar
    val meshColor = Color.White.copy(alpha = 0.35f)
    // Mesh rows span the same vertical band as the net strip (inset * 0.4 from top and bottom) and
    // are spaced 4.5dp apart. With inset 11dp that band starts at 4.4dp.
    var y = inset * 0.4f
    // The loop relies on a positive step. A canvas shorter than 0.8 * inset draws no rows.
    while (y < size.height - inset * 0.4f) {
        drawLine(
            color = meshColor,
            start = Offset(netX - netWidth / 2f, y),
            end = Offset(netX + netWidth / 2f, y),
            strokeWidth = 0.9.dp.toPx()
        )
        y += 4.5.dp.toPx()
    }
    // The two vertical mesh strands sit a sixth of the net width either side of centre, splitting
    // the strip into thirds.
    drawLine(
        color = meshColor,
        start = Offset(netX - netWidth / 6f, inset * 0.4f),
        end = Offset(netX - netWidth / 6f, size.height - inset * 0.4f),
        strokeWidth = 0.9.dp.toPx()
    )
    drawLine(
        color = meshColor,
        start = Offset(netX + netWidth / 6f, inset * 0.4f),
        end = Offset(netX + netWidth / 6f, size.height - inset * 0.4f),
        strokeWidth = 0.9.dp.toPx()
    )

    // To'r ustunlari
    val postColor = if (tier == SurfaceTier.LUX) Color(0xFFE3C575) else Color.White
    // The posts are offset by half their 3dp width, so each one straddles a net edge. The top post
    // sits on the left edge, and the bottom post sits on the right edge.
    drawRect(
        color = postColor.copy(alpha = 0.9f),
        topLeft = Offset(netX - netWidth / 2f - 1.5.dp.toPx(), inset * 0.3f),
        size = Size(3.dp.toPx(), 5.dp.toPx())
    )
    // The post's top is pulled up by its own 5dp height, so it ends at inset * 0.3 from the
    // bottom.
    drawRect(
        color = postColor.copy(alpha = 0.9f),
        topLeft = Offset(netX + netWidth / 2f - 1.5.dp.toPx(), size.height - inset * 0.3f - 5.dp.toPx()),
        size = Size(3.dp.toPx(), 5.dp.toPx())
    )
}
