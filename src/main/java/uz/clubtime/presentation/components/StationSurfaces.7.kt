package uz.clubtime.presentation.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// ── Stol sirti ──
private fun DrawScope.drawAirHockeySurface(tier: SurfaceTier) {
    val base = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFFCBD9E9), Color(0xFF9DB2C8)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFFBFE3DC), Color(0xFF8FB9B0)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFF2C3037), Color(0xFF1D2126)))
    }
    val line = when (tier) {
        SurfaceTier.ZAL -> Color(0xFFCE4646)
        SurfaceTier.XONA -> Color(0xFF2D6FA8)
        SurfaceTier.LUX -> Color(0xFFE3C575)
    }
    drawRect(base)
    // sirt nuqtalari (qolip)
    val dot = (if (tier == SurfaceTier.LUX) Color.White else Color(0xFF33404F)).copy(alpha = 0.2f)
    var y = 10.dp.toPx()
    // Dot grid starts 10dp in and repeats every 13dp while inside the bounds; on a 100dp-wide
    // surface columns sit at 10, 23, … 88dp. Zero width or height draws no dots.
    while (y < size.height) { var x = 10.dp.toPx(); while (x < size.width) { drawCircle(dot, 1.1.dp.toPx(), Offset(x, y)); x += 13.dp.toPx() }; y += 13.dp.toPx() }
    // o'rta chiziq va markaz doira
    drawLine(line.copy(alpha = 0.8f), Offset(size.width / 2, 6.dp.toPx()), Offset(size.width / 2, size.height - 6.dp.toPx()), 2.dp.toPx())
    drawCircle(line.copy(alpha = 0.8f), 16.dp.toPx(), Offset(size.width / 2, size.height / 2), style = Stroke(2.dp.toPx()))
    drawCircle(line.copy(alpha = 0.8f), 3.dp.toPx(), Offset(size.width / 2, size.height / 2))
    // darvozalar (chap/o'ng)
    val goal = if (tier == SurfaceTier.LUX) Color(0xFFE3C575) else Color(0xFF2A3542)
    // Goal is 6dp wide and starts 2dp left of the edge, so only 4dp shows; the right goal starts
    // 4dp from the width for the same 4dp. Both span 0.36 to 0.64 of the height, centred
    // vertically.
    drawRoundRect(goal.copy(alpha = 0.85f), Offset(-2.dp.toPx(), size.height * 0.36f), Size(6.dp.toPx(), size.height * 0.28f), CornerRadius(3.dp.toPx()))
    drawRoundRect(goal.copy(alpha = 0.85f), Offset(size.width - 4.dp.toPx(), size.height * 0.36f), Size(6.dp.toPx(), size.height * 0.28f), CornerRadius(3.dp.toPx()))
}
