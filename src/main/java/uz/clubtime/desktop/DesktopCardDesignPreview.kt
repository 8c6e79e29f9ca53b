/*
 * Renders a scrollable preview screen of station card designs, one section per StationType.
 * DesktopCardDesignPreview stacks the sections. Each TypeSection walks SurfaceTier.entries in
 * declaration order, drawing a SampleCard and its TierLabels caption for each. A card paints its
 * background with drawStationSurface and then drawSurfaceScrim, then overlays a status pill and a
 * name/price row. The card whose index equals activeAt is drawn in its active state. The only live
 * interaction is onBack through the header, because every start button gets an empty handler.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.SurfaceStartButton
import uz.clubtime.presentation.components.SurfaceTier
import uz.clubtime.presentation.components.drawStationSurface
import uz.clubtime.presentation.components.drawSurfaceScrim

/**
 * TypeSection reads this map with getValue, so a SurfaceTier entry without a key here throws
 * NoSuchElementException when its caption is drawn.
 */
private val TierLabels = mapOf(
    SurfaceTier.ZAL to "Zal",
    SurfaceTier.XONA to "Xonalik",
    SurfaceTier.LUX to "LUX"
)

@Composable
private fun SampleCard(
    type: StationType,
    tier: SurfaceTier,
    name: String,
    price: String,
    active: Boolean = false
) {
    Box(
        modifier = Modifier
            .width(300.dp)
            .height(168.dp)
            .clip(RoundedCornerShape(18.dp))
            .drawBehind {
                // The surface is painted first so that the scrim drawn next lies on top of it;
                // swapping the two calls would paint the surface over the scrim.
                drawStationSurface(type, tier)
                drawSurfaceScrim()
            }
    ) {
        // Faollik belgisi
        Box(
            Modifier.align(Alignment.TopEnd)
                .padding(top = 24.dp, end = 24.dp)
                .clip(RoundedCornerShape(99.dp))
                .background(Color.Black.copy(alpha = 0.42f))
                .padding(horizontal = 10.dp, vertical = 4.dp)
        ) {
            // Active cards show "faol" in green, while idle ones show "bo'sh" in 85% white, inside
            // a dark pill inset 24dp from the top-end corner.
            androidx.compose.material3.Text(
                text = if (active) "faol" else "bo'sh",
                color = if (active) Color(0xFF7DF0A8) else Color.White.copy(alpha = 0.85f),
                fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 15.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // weight(1f) gives the text column all width left over after the button, pushing the
            // start button to the end edge.
            Column(Modifier.weight(1f)) {
                androidx.compose.material3.Text(
                    text = name, color = Color.White,
                    fontSize = 17.sp, fontWeight = FontWeight.ExtraBold
                )
                // Active cards ignore the price parameter and show fixed sample elapsed-time and
                // amount text instead.
                androidx.compose.material3.Text(
                    text = if (active) "1:24:05 · 84 000" else price,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.5.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium
                )
            }
            // Only idle cards get a start button, so an active card's text column spans the full
            // row.
            if (!active) SurfaceStartButton("Boshlash", {})
        }
    }
}

@Composable
private fun TypeSection(
    title: String, type: StationType,
    names: List<String>, activeAt: Int
) {
    val c = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        androidx.compose.material3.Text(text = title, color = c.text2, fontSize = 13.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The tier's index i also selects the card name, so names needs at least as many items
            // as SurfaceTier.entries, or names[i] throws IndexOutOfBoundsException.
            SurfaceTier.entries.forEachIndexed { i, tier ->
                Column(horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    SampleCard(
                        type = type, tier = tier, name = names[i],
                        price = when (tier) {
                            // LUX and XONA have their own prices, and ZAL plus any other tier fall
                            // through to the 30 000 price.
                            SurfaceTier.LUX -> "70 000/soatiga"
                            SurfaceTier.XONA -> "50 000/soatiga"
                            else -> "30 000/soatiga"
                        },
                        active = i == activeAt
                    )
                    androidx.compose.material3.Text(
                        text = TierLabels.getValue(tier),
                        color = c.text2, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

@Composable
fun DesktopCardDesignPreview(onBack: () -> Unit) {
    val c = AppTheme.colors
    Column(
        Modifier.fillMaxSize().background(c.bg)
    ) {
        // The title is a fixed string, and onBack is passed straight to the header as the screen's
        // only exit.
        FullScreenHeader(title = "Stol kartalari — yangi dizayn · 1-variant (10 tur)", onBack = onBack)
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each section passes three names, so a row of three 300dp cards with two 18dp gaps
            // needs 3·300 + 2·18 = 936dp, which fits under this 1000dp cap. The outer column then
            // centres the capped block.
            Column(
                modifier = Modifier.widthIn(max = 1000.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                // This spacer and the closing one are items of the spacedBy(22.dp) column, so each
                // also adds a 22dp gap next to its neighbouring section.
                Spacer(Modifier.height(2.dp))
                // Across the ten sections activeAt cycles through 1, 2, 0, so the active state is
                // shown at every tier position.
                TypeSection("Bilyard — 6 teshik, bort va mato", StationType.BILLIARD,
                    listOf("Stol 1", "Xona 2", "LUX 1"), activeAt = 1)
                TypeSection("Stol tennisi — o'rtada to'r, chegara chiziqlari", StationType.PING_PONG,
                    listOf("Tennis 1", "Tennis 2", "Tennis LUX"), activeAt = 2)
                TypeSection("PlayStation — nur-panel va △○✕□", StationType.PLAYSTATION,
                    listOf("PS 1", "PS xona", "PS LUX"), activeAt = 0)
                TypeSection("Kompyuter — RGB klaviatura (WASD) va plata izlari", StationType.COMPUTER,
                    listOf("PC 1", "PC xona", "PC LUX"), activeAt = 1)
                TypeSection("VR — ufq porlashi va perspektiv to'r", StationType.VR,
                    listOf("VR 1", "VR xona", "VR LUX"), activeAt = 2)
                TypeSection("Stol futboli — mini maydon: gazon yo'llari, markaz doira, jarima maydonlari", StationType.FOOSBALL,
                    listOf("Futbol 1", "Futbol 2", "Futbol LUX"), activeAt = 0)
                TypeSection("Havo xokkey — havo teshiklari, darvozalar", StationType.AIR_HOCKEY,
                    listOf("Xokkey 1", "Xokkey 2", "Xokkey LUX"), activeAt = 1)
                TypeSection("Darts — sektorlar, double/triple halqalar, buqa ko'zi", StationType.DARTS,
                    listOf("Darts 1", "Darts 2", "Darts LUX"), activeAt = 2)
                TypeSection("Karaoke — sahna nurlari, disko va mikrofon", StationType.KARAOKE,
                    listOf("Karaoke 1", "Karaoke 2", "Karaoke LUX"), activeAt = 0)
                TypeSection("Stol o'yinlari — shaxmat katagi va zar", StationType.BOARD_GAMES,
                    listOf("O'yin 1", "O'yin 2", "O'yin LUX"), activeAt = 1)
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
