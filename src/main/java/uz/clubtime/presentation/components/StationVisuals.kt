/*
 * Maps each station type and session state to what screens show for it: an icon, a palette color
 * and a label from Strings. Every mapping is an exhaustive when with no else branch, so adding an
 * enum constant stops compilation until each mapping gets a branch. The billiard icon is a custom
 * vector that is built once and shared.
 */
package uz.clubtime.presentation.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsHockey
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.SportsTennis
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.ImageVector

import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.StationType

val StationType.icon: ImageVector
    get() = when (this) {
        // Only billiard uses the custom eight ball; every other type maps to a filled Material
        // icon.
        StationType.BILLIARD    -> getEightBall()
        StationType.PLAYSTATION -> Icons.Filled.SportsEsports
        StationType.COMPUTER    -> Icons.Filled.DesktopWindows
        StationType.VR          -> Icons.Filled.ViewInAr
        StationType.PING_PONG   -> Icons.Filled.SportsTennis
        StationType.FOOSBALL    -> Icons.Filled.SportsSoccer
        StationType.AIR_HOCKEY  -> Icons.Filled.SportsHockey
        StationType.DARTS       -> Icons.Filled.TrackChanges
        StationType.KARAOKE     -> Icons.Filled.Mic
        StationType.BOARD_GAMES -> Icons.Filled.Casino
    }

/**
 * Station accents reuse the session-state palette slots, and some types share a color, e.g.
 * PLAYSTATION and FOOSBALL both resolve to colors.active, which is also the RUNNING state color.
 */
fun StationType.accentColor(colors: AppColorPalette): Color = when (this) {
    StationType.BILLIARD    -> colors.approaching
    StationType.PLAYSTATION -> colors.active
    StationType.COMPUTER    -> colors.free
    StationType.VR          -> colors.accent
    StationType.PING_PONG   -> colors.paused
    StationType.FOOSBALL    -> colors.active
    StationType.AIR_HOCKEY  -> colors.accent
    StationType.DARTS       -> colors.over
    StationType.KARAOKE     -> colors.approaching
    StationType.BOARD_GAMES -> colors.free
}

fun StationType.label(s: Strings): String = when (this) {
    StationType.BILLIARD    -> s.typeBilliard
    StationType.PLAYSTATION -> s.typePlaystation
    StationType.COMPUTER    -> s.typeComputer
    StationType.VR          -> s.typeVr
    StationType.PING_PONG   -> s.typePingPong
    StationType.FOOSBALL    -> s.typeFoosball
    StationType.AIR_HOCKEY  -> s.typeAirHockey
    StationType.DARTS       -> s.typeDarts
    StationType.KARAOKE     -> s.typeKaraoke
    StationType.BOARD_GAMES -> s.typeBoardGames
}

fun SessionState.color(colors: AppColorPalette): Color = when (this) {
    SessionState.FREE         -> colors.free
    SessionState.RUNNING      -> colors.active
    SessionState.APPROACHING  -> colors.approaching
    SessionState.OVER         -> colors.over
    SessionState.PAUSED       -> colors.paused
}

fun SessionState.label(s: Strings): String = when (this) {
    SessionState.FREE         -> s.stateFree
    SessionState.RUNNING      -> s.stateRunning
    SessionState.APPROACHING  -> s.stateApproaching
    SessionState.OVER         -> s.stateOver
    SessionState.PAUSED       -> s.statePaused
}

/** Billiard eight ball (24×24, filled like the material icons; tinted by the caller), built once. */
fun getEightBall(): ImageVector = eightBallIcon

/**
 * Lazy, so the vector is built on first use and every later getEightBall call returns that same
 * instance.
 */
private val eightBallIcon: ImageVector by lazy {
    ImageVector.Builder("EightBall", 24.dp, 24.dp, 24f, 24f).apply {
        // The ball with its white spot cut out (even-odd fill).
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) {
            // The ball spans 2 to 22 on both axes. The spot spans 7 to 17 across and 6 to 16 down,
            // and even-odd leaves that overlap unfilled.
            circle(12f, 12f, 10f)
            circle(12f, 11f, 5f)
        }
        // The "8" inside the spot: two stacked rings.
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) {
            // Each ring is an outer circle minus an inner one. The upper band is 1.0 wide over y
            // 7.4 to 11.2, and the lower band is 1.1 wide over y 10.8 to 15.2, so both lie inside
            // the spot.
            circle(12f, 9.3f, 1.9f)
            circle(12f, 9.3f, 0.9f)
            circle(12f, 13f, 2.2f)
            circle(12f, 13f, 1.1f)
        }
    }.build()
}

/**
 * Traces a full circle as two half arcs from the top point, e.g. for r 10 from (12, 2) down to
 * (12, 22) and back, because one arc that ends at its start draws nothing; close() makes each
 * circle its own contour for even-odd.
 */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx, cy - r)
    arcToRelative(r, r, 0f, true, true, 0f, 2 * r)
    arcToRelative(r, r, 0f, true, true, 0f, -2 * r)
    close()
}
