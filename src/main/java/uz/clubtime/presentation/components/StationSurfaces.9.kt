package uz.clubtime.presentation.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp

/**
 * Stansiya yuzasini Canvas'da chizadigan komponent. Departament
 * tipiga ([StationType]) mos grafikani, zal tieri ([SurfaceTier])
 * rangiga bo'yaydi. Faqat vizual.
 */
@Composable
fun StationSurface(tier: SurfaceTier, type: StationType, modifier: Modifier = Modifier) {
    Box(modifier = modifier.clip(RoundedCornerShape(StationTokens.TileRadius))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            when (type) {
                StationType.PS -> drawPsSurface(tier)
                StationType.BILLIARD -> drawBilliardSurface(tier)
                StationType.XBOX -> drawXboxSurface(tier)
                StationType.CHESS -> drawChessSurface(tier)
                StationType.BOARD_GAMES -> drawBoardGamesSurface(
                    tier
                )
            }
        }
        // Band stansiyani qoraytiradigan overlay.
        val overlay = if (type.isFree) Color.Transparent else Color(0x66070B14)
        // This is drawn in a second Canvas after the surface, so the dimming layer always covers
        // the whole graphic; for a free station it is transparent and changes nothing.
        Canvas(modifier = Modifier.fillMaxSize()) { drawRect(color = overlay) }
    }
}

private fun DrawScope.drawBoardGamesSurface(tier: SurfaceTier) {
    val bg = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF2C2218), Color(0xFF1D1710)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF15291F), Color(0xFF0F1D16)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFF1E1A11), Color(0xFF14110A)))
    }
    val cell = if (tier == SurfaceTier.LUX) Color(0xFFE3C575) else Color.White
    drawRect(brush = bg)
    // 8×6 shashka doskasi.
    val cs = 17.dp.toPx()
    // Right-aligns the 8×6 board with a 10dp margin. At 17dp per cell the board is 136dp wide, so
    // a tile narrower than 146dp gets a negative gx and the board runs off the left edge.
    val gx = size.width - 8 * cs - 10.dp.toPx()
    val gy = 12.dp.toPx()
    repeat(6) { row ->
        repeat(8) { col ->
            if ((row + col) % 2 == 0) {
                drawRect(
                    color = cell.copy(alpha = 0.10f),
                    topLeft = Offset(gx + col * cs, gy + row * cs),
                    size = Size(cs, cs)
                )
            }
        }
    }
    // Draws the outline after the cells so the stroke sits on top of the shaded squares at their
    // edges.
    drawRect(
        color = cell.copy(alpha = 0.25f),
        topLeft = Offset(gx, gy),
        size = Size(8 * cs, 6 * cs),
        style = Stroke(width = 1.dp.toPx())
    )
    // Burchakda qiyshayib turgan nardlar kubigi (5 pip).
    @Suppress("MagicNumber")
    val died = 30.dp
    // The pivot (34dp, 34dp) is close to the die's centre (20 + 15, 18 + 15 = 35dp, 33dp), so the
    // die turns roughly in place instead of swinging across the tile.
    rotate(degrees = -14f, pivot = Offset(34.dp.toPx(), 34.dp.toPx())) {
        val die = died.toPx()
        drawRoundRect(
            color = Color(0xFFF3EFE6),
            topLeft = Offset(20.dp.toPx(), 18.dp.toPx()),
            size = Size(die, die),
            cornerRadius = CornerRadius(6.dp.toPx())
        )
        val pip = Color(0xFF1D1710)
        // Pips are placed from the same top-left as the rounded square and drawn inside the rotate
        // block, so they turn together with the die.
        val cx = 20.dp.toPx()
        val cy = 18.dp.toPx()
        listOf(
            0.25f to 0.25f, 0.75f to 0.25f, 0.5f to 0.5f,
            0.25f to 0.75f, 0.75f to 0.75f
        ).forEach { (fx, fy) ->
            drawCircle(
                color = pip,
                radius = @Suppress("MagicNumber") 2.6f.dp.toPx(),
                center = Offset(cx + die * fx, cy + die * fy)
            )
        }
    }
}
