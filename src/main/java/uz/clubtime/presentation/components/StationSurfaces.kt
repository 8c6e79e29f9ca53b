package uz.clubtime.presentation.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import uz.clubtime.domain.model.StationType

/** The [SurfaceTier] whose design id equals [designId], or null when none matches. */
internal fun surfaceTierOf(designId: String?): SurfaceTier? = SurfaceTier.entries.firstOrNull { it.designId == designId }

/** Each tier's accent colour. */
internal fun surfaceTierAccent(tier: SurfaceTier): Color = when (tier) {
    // The when has no else branch, so a new SurfaceTier must be given an accent here.
    SurfaceTier.ZAL -> Color(0xFF3D8BFF) // blue
    SurfaceTier.XONA -> Color(0xFFA06BFF) // purple
    SurfaceTier.LUX -> Color(0xFFE7C25F) // gold
}

/** Selects and draws the themed surface for [type]. */
internal fun DrawScope.drawStationSurface(type: StationType, tier: SurfaceTier) {
    // The when covers every StationType with no else branch, so adding a new type stops
    // compilation until it is given a surface here.
    when (type) {
        StationType.BILLIARD -> drawBilliardSurface(tier)
        StationType.PING_PONG -> drawTennisSurface(tier)
        StationType.PLAYSTATION -> drawPlaystationSurface(tier)
        StationType.COMPUTER -> drawComputerSurface(tier)
        StationType.VR -> drawVrSurface(tier)
        StationType.FOOSBALL -> drawFoosballSurface(tier)
        StationType.AIR_HOCKEY -> drawAirHockeySurface(tier)
        StationType.DARTS -> drawDartsSurface(tier)
        StationType.KARAOKE -> drawKaraokeSurface(tier)
        StationType.BOARD_GAMES -> drawBoardGamesSurface(tier)
    }
}

/** Darkens the lower part of the surface with a vertical gradient. */
internal fun DrawScope.drawSurfaceScrim() {
    // With no size given, drawRect fills the whole draw area. The top 52% stays fully transparent,
    // and the dark part only ramps from there to 60% black at the bottom edge.
    drawRect(
        Brush.verticalGradient(
            0f to Color.Transparent,
            0.52f to Color.Transparent,
            1f to Color.Black.copy(alpha = 0.6f),
        ),
    )
}
