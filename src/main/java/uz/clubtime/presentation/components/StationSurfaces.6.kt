package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Paints a foosball pitch scaled to the canvas; only tier changes the colours, all geometry comes
 * from size and fixed dp values.
 */
private fun DrawScope.drawFoosballSurface(
    tier: SurfaceTier,
) {
    val felt = when (tier) {
        SurfaceTier.ZAL -> Color(0xFF2F9C5C)
        SurfaceTier.XONA -> Color(0xFF1F7FA8)
        SurfaceTier.LUX -> Color(0xFF2E3338)
    }
    val line = if (tier == SurfaceTier.LUX) Color(0xFFE3C575) else Color.White

    // futbol maydoni
    drawRect(color = felt)

    // vertikal yorug' yo'laklar (gradientsiz), har ikkinchi bantda
    val bandW = size.width / 6f
    // Bands sit at i = 0, 2, 4, so three of the six columns are lightened, e.g. width 600 gives
    // bands at 0, 200 and 400.
    for (i in 0 until 6 step 2) {
        drawRect(
            color = Color.White.copy(0.055f),
            topLeft = Offset(i * bandW, 0f),
            size = Size(bandW, size.height),
        )
    }

    val inset = 11.dp.toPx()
    val sw = 2.dp.toPx()
    // The 0.85 alpha replaces the line colour's alpha rather than multiplying it.
    val lc = line.copy(alpha = 0.85f)

    // maydon chegarasi
    drawRoundRect(
        color = lc,
        topLeft = Offset(inset, inset),
        size = Size(size.width - 2 * inset, size.height - 2 * inset),
        cornerRadius = CornerRadius(6.dp.toPx()),
        style = Stroke(width = sw),
    )
    // o'rta chiziq
    drawLine(
        color = lc,
        start = Offset(size.width / 2f, inset),
        end = Offset(size.width / 2f, size.height - inset),
        strokeWidth = sw,
    )
    // markaz doirasi + nuqta
    drawCircle(
        color = lc,
        radius = 17.dp.toPx(),
        center = Offset(size.width / 2f, size.height / 2f),
        style = Stroke(width = sw),
    )
    drawCircle(
        color = lc,
        radius = 2.2f.dp.toPx(),
        center = Offset(size.width / 2f, size.height / 2f),
    )
    // chap va o'ng darvozalar
    val boxH = size.height * 0.42f
    // The goal boxes start at inset, so they share the boundary's left and right edges; their
    // height tracks the canvas, e.g. 0.42 × 200 = 84 px.
    val boxW = 24.dp.toPx()
    drawRect(
        color = lc,
        topLeft = Offset(inset, (size.height - boxH) / 2f),
        size = Size(boxW, boxH),
        style = Stroke(width = sw),
    )
    // Mirrored by subtracting inset and boxW from the width, so both goals stay symmetric at any
    // size.
    drawRect(
        color = lc,
        topLeft = Offset(size.width - inset - boxW, (size.height - boxH) / 2f),
        size = Size(boxW, boxH),
        style = Stroke(width = sw),
    )
}
