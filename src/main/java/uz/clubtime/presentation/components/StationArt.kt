/*
 * Draws station icons on a Compose Canvas and turns a station design's hex strings into colours
 * and brushes. StationArt builds one ArtPen from tint and alpha per draw pass and picks one of ten
 * private DrawScope routines by art id; fallbackArt maps each StationType to an id that this
 * dispatch recognises. Every routine first calls box() and sizes its shapes as fractions of that
 * square's side, so icons scale with the canvas and keep their proportions in non-square layouts.
 * parseHexColor backs brush() and accentColor(), which use fixed default colours when a stored hex
 * string is malformed.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType

/**
 * Canvas-drawn station icons, one per art id, each a geometric glyph drawn into a
 * centered square box. [art] selects the glyph; unknown ids fall back to the billiard art.
 */
@Composable
fun StationArt(
    art: String,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    alpha: Float = 1f,
) {
    // The draw lambda runs again on every redraw, so the pen is rebuilt from the current tint and
    // alpha each time.
    Canvas(modifier = modifier) {
        val pen = ArtPen(tint, alpha)
        // Matching is exact and case-sensitive, so any id not listed here gets the billiard art
        // rather than a blank canvas.
        when (art) {
            "billiard" -> drawBilliard(pen)
            "ping_pong" -> drawPingPong(pen)
            "playstation" -> drawPlaystation(pen)
            "computer" -> drawComputer(pen)
            "vr" -> drawVr(pen)
            "foosball" -> drawFoosball(pen)
            "air_hockey" -> drawAirHockey(pen)
            "darts" -> drawDarts(pen)
            "karaoke" -> drawKaraoke(pen)
            "board_games" -> drawBoardGames(pen)
            else -> drawBilliard(pen)
        }
    }
}

/** Default art id for a station type. */
fun fallbackArt(type: StationType): String = when (type) {
    // This when is an expression over the enum with no else branch, so a new StationType constant
    // will not compile until it is given an id here.
    StationType.BILLIARD -> "billiard"
    StationType.PING_PONG -> "ping_pong"
    StationType.PLAYSTATION -> "playstation"
    StationType.COMPUTER -> "computer"
    StationType.VR -> "vr"
    StationType.FOOSBALL -> "foosball"
    StationType.AIR_HOCKEY -> "air_hockey"
    StationType.DARTS -> "darts"
    StationType.KARAOKE -> "karaoke"
    StationType.BOARD_GAMES -> "board_games"
}

/** Parses `#RRGGBB` (made opaque) or `#AARRGGBB` into a [Color], or [fallback] when it isn't valid. */
internal fun parseHexColor(hex: String, fallback: Color): Color {
    // Only one leading '#' is stripped, and a string without '#' is accepted the same way.
    val cleaned = hex.removePrefix("#")
    // Only 6 or 8 digits are accepted, so a short form such as "#FFF" returns the fallback.
    if (cleaned.length != 6 && cleaned.length != 8) return fallback
    val parsed = cleaned.toLongOrNull(16) ?: return fallback
    // Six-digit input has no alpha byte, so 0xFF000000 is OR'd in to make it opaque; for example
    // "#1F7A4C" becomes 0xFF1F7A4C. Eight-digit input is already ARGB and goes straight to Color.
    return if (cleaned.length == 6) Color(parsed or 0xFF000000) else Color(parsed)
}

/** The station's two mesh stops as a 2-stop diagonal gradient brush. */
internal fun StationDesign.brush(): Brush = Brush.linearGradient(
    colors = listOf(parseHexColor(colorFrom, Color(0xFF1F7A4C)), parseHexColor(colorTo, Color(0xFF0C3A24))),
)

/** The station's accent colour. */
internal fun StationDesign.accentColor(): Color = parseHexColor(accent, Color(0xFF3DDC97))

/** The largest square region centered in the canvas; every art draws into it. */
private fun DrawScope.box(): Rect {
    // The square's side is the shorter canvas edge and the slack on the longer edge is split
    // evenly; a 200×120 canvas gives Rect(40, 0, 160, 120).
    val inset = minOf(size.width, size.height)
    val dx = (size.width - inset) / 2f
    val dy = (size.height - inset) / 2f
    return Rect(Offset(dx, dy), Size(inset, inset))
}

// ── The ten arts ────────────────────────────────────────────────────────────────────────────────

private fun DrawScope.drawBilliard(pen: ArtPen) {
    val b = box()
    // The table is 92% of the box wide and 60% tall, centered by the next two lines; in a 100 px
    // box that is 92×60 at (4, 20).
    val w = (b.right - b.left) * 0.92f
    val h = (b.bottom - b.top) * 0.6f
    val left = b.left + ((b.right - b.left) - w) / 2f
    val top = b.top + ((b.bottom - b.top) - h) / 2f
    val stroke = w * 0.02f
    val corner = w * 0.08f
    // Table rail.
    drawRoundRect(pen.c(0.75f), topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(corner, corner), style = Stroke(stroke))
    // The felt is drawn as a filled rect inset by pad on every side, inside the stroked rail.
    val pad = w * 0.07f
    drawRoundRect(pen.c(0.28f), topLeft = Offset(left + pad, top + pad), size = Size(w - pad * 2, h - pad * 2), cornerRadius = CornerRadius(corner * 0.55f, corner * 0.55f))
    // Six pockets: corners + centre-sides.
    val pr = w * 0.055f
    val mx = left + w / 2f
    // Pocket centres sit slightly inside the felt corner; the two side pockets use 0.8 of this
    // inset, so they sit closer to the rail.
    val inset2 = pad * 0.95f
    listOf(
        Offset(left + inset2, top + inset2), Offset(left + w - inset2, top + inset2),
        Offset(left + inset2, top + h - inset2), Offset(left + w - inset2, top + h - inset2),
        Offset(mx, top + inset2 * 0.8f), Offset(mx, top + h - inset2 * 0.8f),
    ).forEach { p ->
        drawCircle(pen.hole(0.9f), radius = pr, center = p)
        // The ring is drawn after the filled hole so its outline stays on top.
        drawCircle(pen.c(0.38f), radius = pr, center = p, style = Stroke(stroke * 0.7f))
    }
    // Break cue ball + cue stick.
    drawCircle(pen.c(0.85f), radius = w * 0.04f, center = Offset(mx - w * 0.16f, top + h / 2f))
    // The cue runs down and to the right, starting just right of centre, away from the cue ball
    // placed left of centre.
    drawLine(pen.c(0.5f), Offset(mx + w * 0.04f, top + h * 0.32f), Offset(mx + w * 0.3f, top + h * 0.7f), strokeWidth = stroke * 1.1f)
}

private fun DrawScope.drawPingPong(pen: ArtPen) {
    val b = box()
    val w = (b.right - b.left) * 0.9f
    val h = (b.bottom - b.top) * 0.54f
    val left = b.left + ((b.right - b.left) - w) / 2f
    val top = b.top + ((b.bottom - b.top) - h) / 2f
    val stroke = w * 0.022f
    drawRect(pen.c(0.3f), topLeft = Offset(left, top), size = Size(w, h))
    // The same rect is filled first and then stroked, so the border is not covered by the fill.
    drawRect(pen.c(0.85f), topLeft = Offset(left, top), size = Size(w, h), style = Stroke(stroke))
    drawLine(pen.c(0.6f), Offset(left, top + h / 2f), Offset(left + w, top + h / 2f), strokeWidth = stroke * 0.8f)
    val net = left + w / 2f
    // The net extends 12% of the table height past the top and bottom edges so it reads as
    // standing above the table.
    drawLine(pen.c(0.95f), Offset(net, top - h * 0.12f), Offset(net, top + h + h * 0.12f), strokeWidth = stroke * 1.5f)
    // Ball.
    drawCircle(pen.c(0.95f), radius = w * 0.035f, center = Offset(left + w * 0.74f, top + h * 0.26f))
}

private fun DrawScope.drawPlaystation(pen: ArtPen) {
    val b = box()
    val w = (b.right - b.left) * 0.82f
    val h = (b.bottom - b.top) * 0.46f
    val left = b.left + ((b.right - b.left) - w) / 2f
    val top = b.top + ((b.bottom - b.top) - h) / 2f
    val stroke = w * 0.024f
    // A corner radius of 0.44 h is close to half the height, which rounds both ends into a near
    // pill shape.
    drawRoundRect(pen.c(0.3f), topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(h * 0.44f, h * 0.44f))
    drawRoundRect(pen.c(0.85f), topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(h * 0.44f, h * 0.44f), style = Stroke(stroke))
    // Grips.
    drawCircle(pen.c(0.3f), radius = h * 0.42f, center = Offset(left + w * 0.2f, top + h * 0.66f))
    drawCircle(pen.c(0.3f), radius = h * 0.42f, center = Offset(left + w - w * 0.2f, top + h * 0.66f))
    // D-pad.
    val dpx = left + w * 0.25f
    val dpy = top + h * 0.4f
    val arm = w * 0.05f
    val arm2 = arm * 0.58f
    // The D-pad is two crossing rects centered on (dpx, dpy), each arm * 2 long and arm2 thick.
    drawRect(pen.c(0.95f), topLeft = Offset(dpx - arm, dpy - arm2 / 2), size = Size(arm * 2, arm2))
    drawRect(pen.c(0.95f), topLeft = Offset(dpx - arm2 / 2, dpy - arm), size = Size(arm2, arm * 2))
    // Face buttons.
    val fx = left + w * 0.75f
    val fy = dpy
    val fr = w * 0.028f
    val off = w * 0.058f
    // Four buttons offset by off above, below, left and right of (fx, fy) form a diamond level
    // with the D-pad.
    listOf(Offset(fx, fy - off), Offset(fx, fy + off), Offset(fx - off, fy), Offset(fx + off, fy)).forEach {
        drawCircle(pen.c(0.95f), radius = fr, center = it)
    }
}

private fun DrawScope.drawComputer(pen: ArtPen) {
    val b = box()
    val w = (b.right - b.left) * 0.8f
    val h = (b.bottom - b.top) * 0.5f
    val left = b.left + ((b.right - b.left) - w) / 2f
    // The monitor is not centered vertically; it starts at 22% of the box so the stand fits below
    // it. The monitor spans 0.22–0.72, the stand 0.72–0.81 and the base 0.81–0.852 of the box
    // height.
    val top = b.top + (b.bottom - b.top) * 0.22f
    val stroke = w * 0.026f
    // Monitor.
    drawRoundRect(pen.c(0.3f), topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(w * 0.04f, w * 0.04f))
    drawRoundRect(pen.c(0.85f), topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(w * 0.04f, w * 0.04f), style = Stroke(stroke))
    // Stand + base.
    val stand = w * 0.14f
    drawRect(pen.c(0.7f), topLeft = Offset(left + w / 2f - stand / 2f, top + h), size = Size(stand, (b.bottom - b.top) * 0.09f))
    // The base starts at 0.26 w and is 0.48 w wide, so it is centered under the stand at 0.5 w.
    drawRoundRect(pen.c(0.85f), topLeft = Offset(left + w * 0.26f, top + h + (b.bottom - b.top) * 0.09f), size = Size(w * 0.48f, (b.bottom - b.top) * 0.042f), cornerRadius = CornerRadius((b.bottom - b.top) * 0.02f, (b.bottom - b.top) * 0.02f))
    // Screen lines.
    drawLine(pen.c(0.55f), Offset(left + w * 0.14f, top + h * 0.34f), Offset(left + w * 0.62f, top + h * 0.34f), strokeWidth = stroke * 0.8f)
    drawLine(pen.c(0.55f), Offset(left + w * 0.14f, top + h * 0.56f), Offset(left + w * 0.44f, top + h * 0.56f), strokeWidth = stroke * 0.8f)
}

private fun DrawScope.drawVr(pen: ArtPen) {
    val b = box()
    val w = (b.right - b.left) * 0.84f
    val h = (b.bottom - b.top) * 0.4f
    val left = b.left + ((b.right - b.left) - w) / 2f
    val top = b.top + ((b.bottom - b.top) - h) / 2f
    val stroke = w * 0.024f
    // Headset body.
    drawRoundRect(pen.c(0.3f), topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(h * 0.42f, h * 0.42f))
    drawRoundRect(pen.c(0.85f), topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(h * 0.42f, h * 0.42f), style = Stroke(stroke))
    // Lenses.
    val leny = top + h * 0.46f
    // The lenses are at 0.31 w and 0.69 w, mirrored about the centre, with a radius of 0.24 h.
    val lenr = h * 0.24f
    drawCircle(pen.c(0.9f), radius = lenr, center = Offset(left + w * 0.31f, leny))
    drawCircle(pen.c(0.9f), radius = lenr, center = Offset(left + w * 0.69f, leny))
    // Straps.
    drawLine(pen.c(0.6f), Offset(left, top + h * 0.35f), Offset(left - w * 0.09f, top + h * 0.05f), strokeWidth = stroke)
    drawLine(pen.c(0.6f), Offset(left + w, top + h * 0.35f), Offset(left + w + w * 0.09f, top + h * 0.05f), strokeWidth = stroke)
}

private fun DrawScope.drawFoosball(pen: ArtPen) {
    val b = box()
    val w = (b.right - b.left) * 0.86f
    val h = (b.bottom - b.top) * 0.56f
    val left = b.left + ((b.right - b.left) - w) / 2f
    val top = b.top + ((b.bottom - b.top) - h) / 2f
    val stroke = w * 0.022f
    drawRect(pen.c(0.3f), topLeft = Offset(left, top), size = Size(w, h))
    drawRect(pen.c(0.85f), topLeft = Offset(left, top), size = Size(w, h), style = Stroke(stroke))
    // Three bar-rod columns with little men.
    listOf(0.28f, 0.5f, 0.72f).forEach { fx ->
        val x = left + w * fx
        drawLine(pen.c(0.75f), Offset(x, top - h * 0.1f), Offset(x, top + h + h * 0.1f), strokeWidth = stroke)
        // A player on each rod — a tiny dash.
        drawRect(pen.c(0.95f), topLeft = Offset(x - w * 0.018f, top + h * 0.4f), size = Size(w * 0.036f, h * 0.2f))
    }
    // Ball.
    drawCircle(pen.c(0.95f), radius = w * 0.03f, center = Offset(left + w * 0.62f, top + h * 0.68f))
}

private fun DrawScope.drawAirHockey(pen: ArtPen) {
    val b = box()
    val w = (b.right - b.left) * 0.86f
    val h = (b.bottom - b.top) * 0.56f
    val left = b.left + ((b.right - b.left) - w) / 2f
    val top = b.top + ((b.bottom - b.top) - h) / 2f
    val stroke = w * 0.022f
    drawRoundRect(pen.c(0.3f), topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(w * 0.05f, w * 0.05f))
    drawRoundRect(pen.c(0.85f), topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(w * 0.05f, w * 0.05f), style = Stroke(stroke))
    // Centre line + circle.
    drawLine(pen.c(0.6f), Offset(left + w / 2f, top), Offset(left + w / 2f, top + h), strokeWidth = stroke * 0.8f)
    // The centre circle's radius is 0.2 h, so it stays well inside the table height.
    drawCircle(pen.c(0.6f), radius = h * 0.2f, center = Offset(left + w / 2f, top + h / 2f), style = Stroke(stroke * 0.8f))
    // Paddles + puck.
    drawCircle(pen.c(0.95f), radius = w * 0.055f, center = Offset(left + w * 0.2f, top + h * 0.5f), style = Stroke(stroke))
    drawCircle(pen.c(0.95f), radius = w * 0.055f, center = Offset(left + w * 0.8f, top + h * 0.5f), style = Stroke(stroke))
    drawCircle(pen.c(0.95f), radius = w * 0.03f, center = Offset(left + w * 0.6f, top + h * 0.36f))
}

private fun DrawScope.drawDarts(pen: ArtPen) {
    val b = box()
    val cx = b.left + (b.right - b.left) / 2f
    val cy = b.top + (b.bottom - b.top) / 2f
    val center = Offset(cx, cy)
    // The outer ring's radius is a third of the box side, and the inner rings are 0.66 and 0.33 of
    // it.
    val radius = (b.right - b.left) * 0.33f
    val stroke = (b.right - b.left) * 0.022f
    // Concentric board rings.
    drawCircle(pen.c(0.85f), radius = radius, center = center, style = Stroke(stroke))
    drawCircle(pen.c(0.55f), radius = radius * 0.66f, center = center, style = Stroke(stroke))
    drawCircle(pen.c(0.55f), radius = radius * 0.33f, center = center, style = Stroke(stroke))
    drawCircle(pen.c(0.95f), radius = radius * 0.1f, center = center)
    // Dart at an angle.
    drawLine(pen.c(0.95f), Offset(center.x + radius * 0.1f, center.y - radius * 0.1f), Offset(center.x + radius * 0.95f, center.y - radius * 0.95f), strokeWidth = stroke * 1.4f)
}

private fun DrawScope.drawKaraoke(pen: ArtPen) {
    val b = box()
    val cx = b.left + (b.right - b.left) / 2f
    // Here w is only the microphone head's width, 20% of the box side.
    val w = (b.right - b.left) * 0.2f
    val top = b.top + (b.bottom - b.top) * 0.24f
    val headH = (b.bottom - b.top) * 0.3f
    val stroke = (b.right - b.left) * 0.024f
    // Mic head (rounded rect) + outline.
    drawRoundRect(pen.c(0.85f), topLeft = Offset(cx - w / 2f, top), size = Size(w, headH), cornerRadius = CornerRadius(w / 2f, w / 2f))
    drawRoundRect(pen.c(0.35f), topLeft = Offset(cx - w / 2f, top), size = Size(w, headH), cornerRadius = CornerRadius(w / 2f, w / 2f), style = Stroke(stroke))
    // Handle + stand.
    drawLine(pen.c(0.85f), Offset(cx, top + headH), Offset(cx, top + headH + (b.bottom - b.top) * 0.2f), strokeWidth = stroke * 1.6f)
    // The base bar is 1.4 w wide and drawn at the handle's lower end.
    drawLine(pen.c(0.85f), Offset(cx - w * 0.7f, top + headH + (b.bottom - b.top) * 0.2f), Offset(cx + w * 0.7f, top + headH + (b.bottom - b.top) * 0.2f), strokeWidth = stroke * 1.6f)
    // Sound ripples.
    listOf(0.55f, 0.78f).forEach { k ->
        val rr = w * (1f + k)
        drawCircle(pen.c(0.45f), radius = rr, center = Offset(cx, top + headH * 0.5f), style = Stroke(stroke * 0.8f))
    }
}

private fun DrawScope.drawBoardGames(pen: ArtPen) {
    val b = box()
    val size = (b.right - b.left) * 0.56f
    val left = b.left + ((b.right - b.left) - size) / 2f
    val top = b.top + ((b.bottom - b.top) - size) / 2f
    // The board is 56% of the box side, split into four cells per row.
    val cell = size / 4f
    val stroke = (b.right - b.left) * 0.02f
    // A 4×4 checker board.
    for (row in 0 until 4) for (col in 0 until 4) {
        // Only cells where row + col is even are filled, 8 of the 16, and the others stay
        // transparent.
        if ((row + col) % 2 == 0) {
            drawRect(pen.c(0.35f), topLeft = Offset(left + col * cell, top + row * cell), size = Size(cell, cell))
        }
    }
    drawRect(pen.c(0.85f), topLeft = Offset(left, top), size = Size(size, size), style = Stroke(stroke))
    // Two pieces.
    drawCircle(pen.c(0.95f), radius = cell * 0.28f, center = Offset(left + cell * 0.5f, top + cell * 1.5f))
    drawCircle(pen.c(0.95f), radius = cell * 0.28f, center = Offset(left + cell * 2.5f, top + cell * 2.5f))
}
