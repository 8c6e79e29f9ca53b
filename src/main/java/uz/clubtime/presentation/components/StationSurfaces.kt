/*
 * Paints decorative backgrounds for club stations with Compose DrawScope calls. drawStationSurface
 * picks one painter per StationType, and each painter takes its colours from the SurfaceTier
 * through when-branches, with surfaceTierAccent supplying a shared accent to several of them.
 * Every painter first fills the whole canvas, then layers shapes in call order, so later calls
 * cover earlier ones. Sizes are dp converted with the scope's density, while most positions are
 * fractions of the current size, so one painter fits any card size. StationSurface hosts the
 * painting in a clipped Box and dims it when the station is not free, and SurfaceStartButton draws
 * its own play mark.
 */
package uz.clubtime.presentation.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import uz.clubtime.domain.model.StationType
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.geometry.Size
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import uz.clubtime.core.theme.AppColors
import androidx.compose.ui.graphics.drawscope.withTransform

/** The [SurfaceTier] whose design id equals [designId], or null when none matches. */
internal fun surfaceTierOf(designId: String?): SurfaceTier? = SurfaceTier.entries.firstOrNull { it.designId == designId }

/** Each tier's accent colour. */
internal fun surfaceTierAccent(tier: SurfaceTier): Color = when (tier) {
    // The PlayStation, VR and computer painters all take their accent from here and vary only its
    // alpha, so changing one value recolours all three surfaces for that tier.
    SurfaceTier.ZAL -> Color(0xFF3D8BFF) // blue
    SurfaceTier.XONA -> Color(0xFFA06BFF) // purple
    SurfaceTier.LUX -> Color(0xFFE7C25F) // gold
}

/** Selects and draws the themed surface for [type]. */
internal fun DrawScope.drawStationSurface(type: StationType, tier: SurfaceTier) {
    // The computer painter is a plain function that takes the scope as an argument, hence the
    // explicit this; every other branch calls an extension on the same scope.
    when (type) {
        StationType.BILLIARD -> drawBilliardSurface(tier)
        StationType.PING_PONG -> drawTennisSurface(tier)
        StationType.PLAYSTATION -> drawPlaystationSurface(tier)
        StationType.COMPUTER -> drawComputerSurface(this, tier)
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
    // The stops keep the top 52% of the height fully transparent, then blend to 60% black at the
    // bottom edge; on a 200px-tall area the darkening starts at y = 104px. No size is passed, so
    // the rect covers the whole draw area.
    drawRect(
        Brush.verticalGradient(
            0f to Color.Transparent,
            0.52f to Color.Transparent,
            1f to Color.Black.copy(alpha = 0.6f),
        ),
    )
}

// Draws the billiard table surface for a given tier: the rail gradient, the felt with its
// rounded corners and radial shading, the pockets, and the sight marks.
private fun DrawScope.drawBilliardSurface(tier: SurfaceTier) {
    // The rail thickness also sets the felt inset, the pocket centres and the sight-mark row, so
    // changing it moves all of them together.
    val t = 15.dp.toPx() // rail thickness
    val rail = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF7A4F2A), Color(0xFF553317)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF463122), Color(0xFF2C1E13)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFFE0BC66), Color(0xFF97772C)))
    }
    val feltC = when (tier) {
        SurfaceTier.ZAL -> Color(0xFF2E9457) to Color(0xFF14603A)
        SurfaceTier.XONA -> Color(0xFF2273B8) to Color(0xFF134B7E)
        SurfaceTier.LUX -> Color(0xFF8F3049) to Color(0xFF541A2C)
    }
    // The rail gradient fills the whole canvas first, so only the band outside the felt still
    // shows as rail once the felt is painted over it.
    drawRect(rail)
    // The felt is the canvas inset by t on every side; on a 300×160dp card it spans x 15..285dp
    // and y 15..145dp.
    val felt = Rect(t, t, size.width - t, size.height - t)
    val cr = 10.dp.toPx() // felt corner radius
    val feltPath = Path().apply { addRoundRect(RoundRect(felt, CornerRadius(cr, cr))) }
    // Colour moves from the first felt colour to the second as distance from the centre grows to
    // 62% of the width; points farther out keep the second colour under the default clamp tiling.
    drawPath(
        feltPath,
        Brush.radialGradient(
            listOf(feltC.first, feltC.second),
            center = Offset(size.width / 2f, size.height / 2f),
            radius = size.width * 0.62f,
        ),
    )
    // Only LUX outlines the felt edge, drawn after the fill so the stroke sits on top of it.
    if (tier == SurfaceTier.LUX) {
        drawPath(feltPath, Color(0xFFEDD188).copy(alpha = 0.75f), style = Stroke(width = 1.4f.dp.toPx()))
    }
    // 6 pockets: four corners plus the middle of each long rail.
    val r = 8.dp.toPx() // pocket radius
    // The corner pockets sit exactly on the felt corners, and the two middle pockets are pushed
    // 0.35r outward into the rail: with r = 8dp and t = 15dp their centres are at y = 12.2dp and
    // height − 12.2dp.
    listOf(
        Offset(t, t), Offset(size.width - t, t),
        Offset(t, size.height - t), Offset(size.width - t, size.height - t),
        Offset(size.width / 2f, t - r * 0.35f),
        Offset(size.width / 2f, size.height - t + r * 0.35f),
    ).forEach { c ->
        drawCircle(Color(0xFF3A2C1C), radius = r + 2.dp.toPx(), center = c)
        // Each pocket is a disc of radius r + 2dp drawn first, then the dark hole of radius r over
        // it, which leaves a 2dp rim.
        drawCircle(Color(0xFF0B0B0D), radius = r, center = c)
    }
    // Sight marks on the rails.
    val sight = if (tier == SurfaceTier.LUX) Color(0xFFFFF3CC) else Color(0xFFE8DDC4)
    // The marks sit midway across the top and bottom rails (y = t/2) at fixed width fractions; on
    // a 320dp-wide card that is x = 80, 120, 200 and 240dp. The side rails get none.
    listOf(0.25f, 0.375f, 0.625f, 0.75f).forEach { f ->
        drawCircle(sight.copy(alpha = 0.85f), radius = 1.6f.dp.toPx(), center = Offset(size.width * f, t / 2f))
        drawCircle(sight.copy(alpha = 0.85f), radius = 1.6f.dp.toPx(), center = Offset(size.width * f, size.height - t / 2f))
    }
}

// Draws the tennis court surface for a given tier: the gradient base, the boundary
// lines, the net with its mesh and posts.
private fun DrawScope.drawTennisSurface(tier: SurfaceTier) {
    // Court colours come as a top/bottom pair per tier, and only LUX switches the lines and posts
    // away from white.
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
    val lines = if (tier == SurfaceTier.LUX) Color(0xFFE3C575) else Color.White
    drawRect(brush = Brush.verticalGradient(listOf(top, bottom)))

    // The same inset places the outer boundary and the ends of the service line, and scaled by 0.4
    // and 0.3 it also places the net band and the posts.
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

    // The net is a vertical band 9dp wide at the horizontal centre, crossing the horizontal
    // service line at right angles.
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
    // Horizontal mesh lines start at the band top (0.4 × 11dp = 4.4dp) and repeat every 4.5dp
    // while y stays above the band bottom. On a 120dp-tall card the bottom is 115.6dp, so 25 lines
    // are drawn, the last at 112.4dp. The step is a fixed positive amount, so the loop always
    // ends.
    var y = inset * 0.4f
    while (y < size.height - inset * 0.4f) {
        drawLine(
            color = meshColor,
            start = Offset(netX - netWidth / 2f, y),
            end = Offset(netX + netWidth / 2f, y),
            strokeWidth = 0.9.dp.toPx()
        )
        y += 4.5.dp.toPx()
    }
    // The two vertical mesh lines sit at netX ∓ netWidth/6, which is 1.5dp either side of the
    // centre for the 9dp band.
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
    // Each post is 3dp wide and centred on one band edge. This one sits on the left edge near the
    // top (y = 0.3 × inset); the next sits on the right edge and ends 0.3 × inset above the
    // bottom, so the two posts are at diagonally opposite corners of the net.
    drawRect(
        color = postColor.copy(alpha = 0.9f),
        topLeft = Offset(netX - netWidth / 2f - 1.5.dp.toPx(), inset * 0.3f),
        size = Size(3.dp.toPx(), 5.dp.toPx())
    )
    drawRect(
        color = postColor.copy(alpha = 0.9f),
        topLeft = Offset(netX + netWidth / 2f - 1.5.dp.toPx(), size.height - inset * 0.3f - 5.dp.toPx()),
        size = Size(3.dp.toPx(), 5.dp.toPx())
    )
}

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
    // Layers are painted from 3 down to 1, so the tallest and most opaque goes first and the
    // shorter ones overlap it. Layer 3 has alpha 0.15, starts 6dp above bodyPad and is 17dp tall;
    // layer 1 has alpha 0.05, starts 2dp above and is 9dp tall.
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
    val s = 7.dp.toPx()
    // The symbol row sits 64dp above the bottom edge but never higher up than 35% of the height.
    // On a 200dp card the centre is at 136dp; on an 80dp card 64dp would give 16dp, so 28dp is
    // used instead.
    val symbolCenterY = (size.height - 64.dp.toPx()).coerceAtLeast(size.height * 0.35f)
    // The four symbols are each s wide and spaced 2.1s apart, and startX reserves 4 × 2.1s plus a
    // 16dp right margin. With s = 7dp that puts startX at width − 74.8dp, and the square's right
    // edge lands at width − 23.7dp.
    val startX = size.width - 16.dp.toPx() - s * 2.1f * 4
    val strokeW = 1.6f.dp.toPx()
    // A local helper, so each outlined symbol gets a Stroke of the same width.
    fun stroke() = Stroke(width = strokeW)

    // ▲ uchburchak
    val tri = Path().apply {
        // The triangle, cross and square all run from centre − 0.55s to centre + 0.75s, so they
        // line up. The circle is centred at +0.1s, the midpoint of that range.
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
    // The cross fills the third slot, from xOff to xOff + s, as two diagonals with the same width
    // as the outlined shapes.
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

// Draws the background, gradient band, horizon line and perspective grid of a VR station surface.
private fun DrawScope.drawVrSurface(tier: SurfaceTier) {
    val bg = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF0D1022), Color(0xFF161A38)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF150E27), Color(0xFF241743)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFF161310), Color(0xFF23200F)))
    }
    val accent = surfaceTierAccent(tier)
    drawRect(bg)

    // The horizon sits at 46% of the height, and the glow band, the horizon line and both grid
    // families are all placed from it.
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
    // The solid line is drawn after the 24dp glow band, which fades from transparent to 30% accent
    // at the horizon and back, so the line sits on the glow's brightest row.
    drawLine(
        accent.copy(alpha = 0.75f),
        Offset(0f, horizonY),
        Offset(size.width, horizonY),
        strokeWidth = 1.4.dp.toPx(),
    )

    // Perspective grid — lines fan out from the horizon toward the bottom edge
    val gridColor = accent.copy(alpha = 0.22f)
    val cx = size.width / 2f
    // Thirteen lines, for i = −6..6, start close together on the horizon (i × 4.8dp from the
    // centre) and spread out along the bottom edge (i × 34dp), which forms the fan. At i = 6 a
    // line runs from cx + 28.8dp to cx + 204dp, which on narrow cards lands outside the canvas.
    for (i in -6..6) {
        val tx = cx + i * 12.dp.toPx() * 0.4f
        val bx = cx + i * 34.dp.toPx()
        drawLine(gridColor, Offset(tx, horizonY), Offset(bx, size.height), strokeWidth = 1.dp.toPx())
    }
    // Horizontal rows, spaced wider the closer they get to the viewer
    var y = horizonY + 6.dp.toPx()
    // Each row gap is 1.45 times the one before, so rows fall at horizon + 6, 13, 23.15, 37.9 and
    // 59.2dp and so on, thinning out toward the bottom. Because the step only grows, the loop ends
    // once y passes the height.
    var step = 7.dp.toPx()
    while (y < size.height) {
        drawLine(gridColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
        y += step
        step *= 1.45f
    }
}

/**
 * Draws a foosball pitch for the tier: a flat tier colour, faint vertical stripes, the boundary,
 * the halfway line, the centre circle and spot, and a box at each end.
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
    // i takes the values 0, 2 and 4, so three of the six equal columns get the faint white wash
    // and the others keep the plain felt. On a 300dp card the washed columns start at 0, 100 and
    // 200dp.
    for (i in 0 until 6 step 2) {
        drawRect(
            color = Color.White.copy(0.055f),
            topLeft = Offset(i * bandW, 0f),
            size = Size(bandW, size.height),
        )
    }

    // Every pitch marking shares this inset, the 2dp stroke and the 85%-alpha line colour, so all
    // markings stay aligned and equally weighted.
    val inset = 11.dp.toPx()
    val sw = 2.dp.toPx()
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
    // The filled spot is drawn after the 17dp stroked circle at the same centre, so it sits on
    // top.
    drawCircle(
        color = lc,
        radius = 2.2f.dp.toPx(),
        center = Offset(size.width / 2f, size.height / 2f),
    )
    // chap va o'ng darvozalar
    val boxH = size.height * 0.42f
    // The boxes are 24dp deep and 42% of the height tall, centred vertically; on a 140dp card each
    // spans y = 40.6..99.4dp. The right box is mirrored by subtracting both inset and boxW from
    // the width.
    val boxW = 24.dp.toPx()
    drawRect(
        color = lc,
        topLeft = Offset(inset, (size.height - boxH) / 2f),
        size = Size(boxW, boxH),
        style = Stroke(width = sw),
    )
    drawRect(
        color = lc,
        topLeft = Offset(size.width - inset - boxW, (size.height - boxH) / 2f),
        size = Size(boxW, boxH),
        style = Stroke(width = sw),
    )
}

// ── Stol sirti ──
private fun DrawScope.drawAirHockeySurface(tier: SurfaceTier) {
    // Draws an air hockey table: a tier gradient, a regular dot pattern, the centre line and
    // circle, and a goal slot on each short side. Only LUX uses a dark table with light dots; the
    // other tiers use a light table with dark dots.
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
    // The dot lattice starts 10dp in from the top-left corner and repeats every 13dp in both
    // directions while the point is inside the canvas. On a 100dp-wide card the columns fall at
    // 10, 23, 36, 49, 62, 75 and 88dp.
    var y = 10.dp.toPx()
    while (y < size.height) { var x = 10.dp.toPx(); while (x < size.width) { drawCircle(dot, 1.1.dp.toPx(), Offset(x, y)); x += 13.dp.toPx() }; y += 13.dp.toPx() }
    // o'rta chiziq va markaz doira
    drawLine(line.copy(alpha = 0.8f), Offset(size.width / 2, 6.dp.toPx()), Offset(size.width / 2, size.height - 6.dp.toPx()), 2.dp.toPx())
    // The centre line stops 6dp short of the top and bottom edges, and the 16dp stroked ring and
    // the 3dp filled dot share the canvas centre.
    drawCircle(line.copy(alpha = 0.8f), 16.dp.toPx(), Offset(size.width / 2, size.height / 2), style = Stroke(2.dp.toPx()))
    drawCircle(line.copy(alpha = 0.8f), 3.dp.toPx(), Offset(size.width / 2, size.height / 2))
    // darvozalar (chap/o'ng)
    val goal = if (tier == SurfaceTier.LUX) Color(0xFFE3C575) else Color(0xFF2A3542)
    // The goal slots span 36%..64% of the height. The left slot starts 2dp left of the canvas and
    // the right one ends 2dp past it, so 4dp of each shows inside the edge; the overflow is hidden
    // only where an outer clip applies, as in StationSurface.
    drawRoundRect(goal.copy(alpha = 0.85f), Offset(-2.dp.toPx(), size.height * 0.36f), Size(6.dp.toPx(), size.height * 0.28f), CornerRadius(3.dp.toPx()))
    drawRoundRect(goal.copy(alpha = 0.85f), Offset(size.width - 4.dp.toPx(), size.height * 0.36f), Size(6.dp.toPx(), size.height * 0.28f), CornerRadius(3.dp.toPx()))
}

/**
 * Darts stansiyasi yuzasi: tier rangidagi vertikal gradient fon va
 * o'ng tomonda kod bilan chizilgan nishon taxtasi.
 */
private fun DrawScope.drawDartsSurface(tier: SurfaceTier) {
    // Nishon halqasi: 20 ta sektor bo'yicha navbatma-navbat rangli yoy.
    fun ring(c: Offset, radius: Float, width: Float) {
        // Twenty 18° arcs cover the full 360°, alternating colour by even and odd index. Compose
        // measures the angles from the 3 o'clock position, going clockwise.
        repeat(20) { k ->
            drawArc(
                color = if (k % 2 == 0) Color(0xFFC63C36) else Color(0xFF1E7A46),
                startAngle = k * 18f,
                sweepAngle = 18f,
                useCenter = false,
                topLeft = Offset(c.x - radius, c.y - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = width),
            )
        }
    }

    val bg = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF262019), Color(0xFF171310)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF1E2229), Color(0xFF14171C)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFF1D1912), Color(0xFF12100A)))
    }
    drawRect(brush = bg)
    // The board centre is at 80% of the width and 42% of the height, with a radius of 60% of the
    // height. The board therefore runs from 0.18h above the top edge to 1.02h, past the bottom,
    // and it also passes the right edge whenever the height exceeds a third of the width.
    // StationSurface's clip trims these overflows.
    val c = Offset(size.width * 0.8f, size.height * 0.42f)
    val rr = size.height * 0.6f
    // LUX uchun oltinrang sim, qolganlarda kumushrang
    val wire = if (tier == SurfaceTier.LUX) Color(0xFFE3C575) else Color(0xFFB9BEC6)
    // 20 ta sektor — to'q va och ranglar navbatma-navbat
    repeat(20) { k ->
        drawArc(
            color = if (k % 2 == 0) Color(0xFF23201B) else Color(0xFFE4D8BC),
            startAngle = k * 18f,
            sweepAngle = 18f,
            useCenter = true,
            topLeft = Offset(c.x - rr, c.y - rr),
            size = Size(rr * 2, rr * 2),
        )
    }
    // Ring strokes are centred on their radius, so the outer ring covers 0.935rr..1.005rr and
    // slightly overlaps the wire later drawn at rr, while the inner ring covers 0.565rr..0.635rr.
    ring(c, rr * 0.97f, rr * 0.07f)
    ring(c, rr * 0.6f, rr * 0.07f)
    // markaz (bull)
    drawCircle(color = Color(0xFF1E7A46), radius = rr * 0.12f, center = c)
    // The red bull is drawn over the green outer bull, which leaves a green band from 0.055rr to
    // 0.12rr.
    drawCircle(color = Color(0xFFC63C36), radius = rr * 0.055f, center = c)
    // sim chegaralar
    drawCircle(
        color = wire.copy(alpha = 0.8f),
        radius = rr,
        center = c,
        style = Stroke(width = 1.6.dp.toPx()),
    )
    // The wire circles come last, so they sit over the sectors and rings at the board edge, the
    // inner ring and the outer bull.
    drawCircle(
        color = wire.copy(alpha = 0.5f),
        radius = rr * 0.6f,
        center = c,
        style = Stroke(width = 1.dp.toPx()),
    )
    drawCircle(
        color = wire.copy(alpha = 0.5f),
        radius = rr * 0.12f,
        center = c,
        style = Stroke(width = 1.dp.toPx()),
    )
}

/**
 * Stansiya yuzasini Canvas'da chizadigan komponent. Departament
 * tipiga ([StationType]) mos grafikani, zal tieri ([SurfaceTier])
 * rangiga bo'yaydi. Faqat vizual.
 */
@Composable
fun StationSurface(tier: SurfaceTier, type: StationType, modifier: Modifier = Modifier, free: Boolean = true) {
    // The 20dp rounded clip on the Box trims anything the painters draw outside the card, such as
    // the darts board and the air hockey goals. The second Canvas is stacked above the first, so
    // when free is false its translucent dark fill dims the whole painted surface; when free is
    // true it draws a transparent rect.
    Box(modifier = modifier.clip(RoundedCornerShape(20.dp))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawStationSurface(type, tier)
        }
        // Band stansiyani qoraytiradigan overlay.
        val overlay = if (free) Color.Transparent else Color(0x66070B14)
        Canvas(modifier = Modifier.fillMaxSize()) { drawRect(color = overlay) }
    }
}

/**
 * Draws a board-games surface: a tier gradient, a checkerboard with its outline near the
 * top-right, and a tilted die in the top-left corner.
 */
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
    // The 8×6 grid of 17dp cells measures 136×102dp and sits 10dp from the right edge and 12dp
    // from the top. On cards narrower than 146dp, gx goes negative and the grid starts left of the
    // canvas.
    val gx = size.width - 8 * cs - 10.dp.toPx()
    val gy = 12.dp.toPx()
    repeat(6) { row ->
        repeat(8) { col ->
            if ((row + col) % 2 == 0) {
                // Only cells where row + col is even are filled, which is 24 of the 48 and gives
                // the checker pattern. The top-left cell (0, 0) is always one of them.
                drawRect(
                    color = cell.copy(alpha = 0.10f),
                    topLeft = Offset(gx + col * cs, gy + row * cs),
                    size = Size(cs, cs)
                )
            }
        }
    }
    // The frame is drawn after the cells, over the grid's full 8 × 6 extent and at a higher alpha.
    drawRect(
        color = cell.copy(alpha = 0.25f),
        topLeft = Offset(gx, gy),
        size = Size(8 * cs, 6 * cs),
        style = Stroke(width = 1.dp.toPx())
    )
    // Burchakda qiyshayib turgan nardlar kubigi (5 pip).
    @Suppress("MagicNumber")
    val died = 30.dp
    // The die spans 20..50dp across and 18..48dp down, so its centre is (35, 33)dp. The pivot (34,
    // 34)dp lies close to that, so the die turns nearly in place, 14° counter-clockwise.
    rotate(degrees = -14f, pivot = Offset(34.dp.toPx(), 34.dp.toPx())) {
        val die = died.toPx()
        drawRoundRect(
            color = Color(0xFFF3EFE6),
            topLeft = Offset(20.dp.toPx(), 18.dp.toPx()),
            size = Size(die, die),
            cornerRadius = CornerRadius(6.dp.toPx())
        )
        val pip = Color(0xFF1D1710)
        // cx and cy repeat the die's top-left corner, so each pip sits at that corner plus a
        // fraction of the die size. The five fractions give four pips at 25%/75% and one at the
        // centre.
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

// Labelled, clickable start button with a small drawn mark before the text.
@Composable
fun SurfaceStartButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    large: Boolean = false,
) = Box(
    modifier = modifier
        .clip(RoundedCornerShape(12.dp))
        .background(AppColors.Plate.button)
        .clickable(onClick = onClick)
        .padding(horizontal = if (large) 16.dp else 14.dp, vertical = if (large) 13.dp else 9.dp),
    contentAlignment = Alignment.Center,
) {
    // The mark box is 18dp square for large buttons and 14dp otherwise; the same flag picks the
    // larger padding, gap and font size.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Box(
            modifier = Modifier
                .drawBehind { drawStartButtonBehind() }
                .width(if (large) 18.dp else 14.dp)
                .height(if (large) 18.dp else 14.dp),
        )
        Spacer(Modifier.width(if (large) 8.dp else 7.dp))
        Text(label, color = Color.White, fontSize = if (large) 14.5.sp else 12.sp, fontWeight = FontWeight.ExtraBold)
    }
}

// Dartboard ring: 20 stroked arc segments alternating red and green around [center].
private fun DrawScope.drawDartsRing(center: Offset, radius: Float, stroke: Float) {
    // Draws the same pattern as the ring helper inside drawDartsSurface: 360/20 gives 18° per
    // segment, so segment i runs from 18i to 18(i+1) degrees. For example, i = 5 covers 90°..108°.
    val segments = 20
    for (i in 0 until segments) {
        val color = if (i % 2 == 0) Color(0xFFC63C36) else Color(0xFF1E7A46)
        val start = i * (360f / segments)
        val sweep = 360f / segments
        drawArc(
            color = color,
            startAngle = start,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2, radius * 2),
            style = Stroke(width = stroke)
        )
    }
}

/**
 * Triangle for the karaoke surface: the apex sits at [fromX], 4dp above the top edge,
 * and the base runs along the bottom edge between [toX1] and [toX2].
 */
private fun DrawScope.karaokePath(fromX: Float, toX1: Float, toX2: Float): Path =
    Path().apply {
        // The apex at −4dp lies above the drawing area and both base corners sit at size.height,
        // so the triangle always spans the full height of the current scope.
        moveTo(fromX, -4.dp.toPx())
        lineTo(toX1, size.height)
        lineTo(toX2, size.height)
        close()
    }

// Start button background: a translucent white disc with a green "play" triangle.
private fun DrawScope.drawStartButtonBehind() {
    // The mark is sized from the smaller side, so a non-square box still gets a round disc.
    // drawCircle without a centre uses the middle of the draw area.
    val s = size.minDimension

    drawCircle(
        color = Color.White.copy(alpha = 0.92f),
        radius = s / 2f
    )

    // The triangle points right, with its left edge at 40% and its tip at 78% of s. On the 18dp
    // large mark that is x = 7.2..14.04dp and y = 5.04..12.96dp.
    val tri = Path().apply {
        moveTo(s * 0.40f, s * 0.28f)
        lineTo(s * 0.40f, s * 0.72f)
        lineTo(s * 0.78f, s * 0.50f)
        close()
    }

    drawPath(tri, color = Color(0xFF0E8A4C))
}

// Draws the computer-style station surface: gradient background, a grid of key outlines
// with the WASD keys highlighted, a glowing bar near the bottom and a column of trace lines.
private fun drawComputerSurface(drawScope: DrawScope, tier: SurfaceTier) {
    // Picks the tier's two background colours. Because this is not an extension function, every
    // draw call and dp conversion goes through the drawScope parameter.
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
    // gridWidth counts a trailing gap after the sixth key: 6 × 14.5dp = 87dp. With the 16dp margin
    // the grid starts at width − 103dp and the last key ends 19.5dp from the right edge.
    val gridWidth = cols * (keySize + keyGap)
    val startX = drawScope.size.width - with(drawScope) { 16.dp.toPx() } - gridWidth
    val startY = with(drawScope) { 14.dp.toPx() }
    // The pairs are (col, row). The four lit cells form an inverted T, one key in row 0 above
    // three keys in row 1, and they get a stronger alpha and a thicker stroke.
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
    // The glow bar is 3dp tall with its top 5.5dp above the bottom edge. It spans the width minus
    // 12dp on each side and fades to transparent at both ends.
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
    // Each of the three traces runs right from x = 14dp by its run length, drops 10dp, and ends in
    // a dot 12dp below its row. Rows are 16dp apart, so they sit at y = 26, 42 and 58dp, with dots
    // at 38, 54 and 70dp.
    var y = with(drawScope) { 26.dp.toPx() }
    listOf(34.dp, 52.dp, 22.dp).forEach { runLength ->
        val runPx = with(drawScope) { runLength.toPx() }
        drawScope.drawLine(traceColor, Offset(with(drawScope) { 14.dp.toPx() }, y), Offset(with(drawScope) { 14.dp.toPx() } + runPx, y), traceWidth)
        drawScope.drawLine(traceColor, Offset(with(drawScope) { 14.dp.toPx() } + runPx, y), Offset(with(drawScope) { 14.dp.toPx() } + runPx, y + with(drawScope) { 10.dp.toPx() }), traceWidth)
        drawScope.drawCircle(traceColor, radius = with(drawScope) { 2.2.dp.toPx() }, center = Offset(with(drawScope) { 14.dp.toPx() } + runPx, y + with(drawScope) { 12.dp.toPx() }))
        y += with(drawScope) { 16.dp.toPx() }
    }
}

/**
 * Draws a karaoke surface: a tier gradient, two translucent light beams, scattered white points
 * and a tilted microphone in the top-left corner.
 */
private fun DrawScope.drawKaraokeSurface(tier: SurfaceTier) {
    val bg = when (tier) {
        SurfaceTier.ZAL -> Brush.verticalGradient(listOf(Color(0xFF2A1136), Color(0xFF44175A)))
        SurfaceTier.XONA -> Brush.verticalGradient(listOf(Color(0xFF121A38), Color(0xFF1D2C5C)))
        SurfaceTier.LUX -> Brush.verticalGradient(listOf(Color(0xFF201409), Color(0xFF32200C)))
    }
    val beam = when (tier) {
        SurfaceTier.ZAL -> Color(0xFFFF5FA2)
        SurfaceTier.XONA -> Color(0xFF57B6FF)
        SurfaceTier.LUX -> Color(0xFFE7C25F)
    }
    drawRect(bg)
    // Light cone from a point at the top edge spreading to two points at the bottom edge
    val beamPath = { fromX: Float, toX1: Float, toX2: Float ->
        Path().apply {
            // The lambda reads size from the enclosing scope each time it is called, so every
            // beam's base lands on the current bottom edge.
            moveTo(fromX, 0f)
            lineTo(toX1, size.height)
            lineTo(toX2, size.height)
            close()
        }
    }
    // big beams
    drawPath(beamPath(size.width * 0.22f, size.width * 0.02f, size.width * 0.4f), beam.copy(alpha = 0.13f))
    // The two beams mirror each other: on the left the apex is at 22% and the base spans 2%..40%
    // of the width; on the right the apex is at 78% and the base spans 60%..98%.
    drawPath(beamPath(size.width * 0.78f, size.width * 0.6f, size.width * 0.98f), beam.copy(alpha = 0.13f))
    // tiny light points scattered in space
    val points = listOf(
        Offset(0.15f, 0.30f) to 2.2f, Offset(0.32f, 0.18f) to 1.4f, Offset(0.48f, 0.34f) to 1.8f,
        Offset(0.62f, 0.16f) to 1.4f, Offset(0.83f, 0.30f) to 2.4f, Offset(0.70f, 0.42f) to 1.2f,
        Offset(0.26f, 0.46f) to 1.2f, Offset(0.90f, 0.50f) to 1.6f,
    )
    // Each entry pairs a position, given as fractions of the canvas, with a radius in dp, so the
    // points spread with the card while their size stays fixed. For example, (0.83, 0.30) on a
    // 300×150dp card lands at (249, 45)dp with a 2.4dp radius.
    for ((pos, r) in points) {
        val (px, py) = pos
        drawCircle(Color.White.copy(alpha = 0.5f), r.dp.toPx(), Offset(size.width * px, size.height * py))
    }
    // karaoke microphone, angled 30°
    val center = Offset(28.dp.toPx(), 26.dp.toPx())
    // The microphone is drawn inside a −30° rotation around (28, 26)dp, just below the head centre
    // at (28, 22)dp, so the whole shape tilts counter-clockwise as one. Coordinates inside the
    // block are given untilted.
    withTransform({ rotate(-30f, center) }) {
        val c = Color.White.copy(alpha = 0.55f)
        val head = Offset(28.dp.toPx(), 22.dp.toPx())
        drawCircle(c, 8.5.dp.toPx(), head)
        val mesh = Color.Black.copy(alpha = 0.35f)
        val meshW = 1.dp.toPx()
        // Three dark lines across the head suggest a grille; the middle one is widest at 14dp, and
        // the others are 12dp and 10dp.
        drawLine(mesh, head + Offset(-6.dp.toPx(), -3.dp.toPx()), head + Offset(6.dp.toPx(), -3.dp.toPx()), meshW)
        drawLine(mesh, head + Offset(-7.dp.toPx(), 1.dp.toPx()), head + Offset(7.dp.toPx(), 1.dp.toPx()), meshW)
        drawLine(mesh, head + Offset(-5.dp.toPx(), 5.dp.toPx()), head + Offset(5.dp.toPx(), 5.dp.toPx()), meshW)
        // handle
        drawRoundRect(c, head + Offset(-3.5.dp.toPx(), 8.dp.toPx()), Size(7.dp.toPx(), 4.dp.toPx()), CornerRadius(1.5.dp.toPx()))
        // The shaft starts at head.y + 12dp, where the 4dp handle collar (head.y + 8..12dp) ends.
        // It then tapers from 5.2dp wide to 2.8dp over 18dp.
        val shaft = Path().apply {
            moveTo(head.x - 2.6.dp.toPx(), head.y + 12.dp.toPx())
            lineTo(head.x + 2.6.dp.toPx(), head.y + 12.dp.toPx())
            lineTo(head.x + 1.4.dp.toPx(), head.y + 30.dp.toPx())
            lineTo(head.x - 1.4.dp.toPx(), head.y + 30.dp.toPx())
            close()
        }
        drawPath(shaft, c)
    }
}
