/*
 * Renders a Compose picker of station designs. For each design it shows a heading with the type's
 * icon and label, then a grid of variant cards: one classic card painted with the design's own
 * brush, and one card per SurfaceTier entry painted by drawStationSurface. The number of columns
 * comes from the available width, and tapping a card reports the design and its tier (null for
 * classic) through onPick. The picker holds no selection state of its own, so the caller must pass
 * the chosen pair back as picked and tier for the border and tick to show.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType

/**
 * Dizayn tanlash paneli: har bir dizayn uchun "Classic" kartasi (tier = null) va har bir
 * [SurfaceTier] darajasi uchun alohida karta. Tanlov [onPick] orqali (dizayn, daraja) juftligi bilan qaytadi.
 */
@Composable
fun DesignPicker(
    designs: List<StationDesign>,
    picked: StationDesign?,
    tier: SurfaceTier?,
    onPick: (StationDesign, SurfaceTier?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = LocalStrings.current
    val c = AppTheme.colors
    // BoxWithConstraints exposes maxWidth, which sets the column count. For example, 300dp / 140dp
    // gives 2.14, which truncates to 2 columns.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Ustunlar soni kenglikka qarab: har biri taxminan 140dp, 1 dan 4 gacha.
        val cols = (maxWidth / 140.dp).toInt().coerceIn(1, 4)
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            for (d in designs) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(d.type.icon, null, Modifier.size(15.dp), c.text2)
                        Text(
                            text = d.type.label(strings), color = c.text2,
                            style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                        )
                    }
                    // "Classic" (null) + barcha darajalar — har bir qator maks. [cols] ta, so'ngra keyingi qatorga.
                    val variants: List<SurfaceTier?> = listOf(null) + SurfaceTier.entries
                    // SurfaceTier has exactly three entries, since the when below covers them with
                    // no else, so variants holds four items. With 2 columns, chunked gives the
                    // rows [null, ZAL] and [XONA, LUX]. With 3 columns it gives [null, ZAL, XONA]
                    // and [LUX].
                    for (rowItems in variants.chunked(cols)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            for (t in rowItems) {
                                if (t == null) {
                                    // The classic card is selected only when no tier is picked and
                                    // the picked design's id matches this design.
                                    val selected = tier == null && picked?.id == d.id
                                    ClassicDesignCard(d, selected, strings.tierClassic, { onPick(d, null) }, Modifier.weight(1f))
                                } else {
                                    // Tier cards are matched by design type rather than id. If two
                                    // designs share a type, the same tier card is highlighted
                                    // under both headings.
                                    val selected = tier == t && picked?.type == d.type
                                    // This when has no else branch, so adding a SurfaceTier entry
                                    // will not compile until a label is mapped here.
                                    val label = when (t) {
                                        SurfaceTier.ZAL -> strings.tierZal
                                        SurfaceTier.XONA -> strings.tierXona
                                        SurfaceTier.LUX -> strings.tierLux
                                    }
                                    TierDesignCard(d.type, t, selected, label, { onPick(d, t) }, Modifier.weight(1f))
                                }
                            }
                            // Weighted spacers fill out a short last row so its cards keep the
                            // same width as cards in full rows. For example, the row [LUX] with 3
                            // columns gets two spacers.
                            repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ClassicDesignCard(d: StationDesign, selected: Boolean, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier.height(122.dp).clip(shape)
            .background(d.brush())
            .then(if (selected) Modifier.border(2.5.dp, Color.White, shape)
                  else Modifier.border(1.dp, Color.White.copy(alpha = 0.15f), shape))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Children of a Box stack in declaration order, so this dimming layer sits under the art,
        // label, strip and tick.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.10f)))   // qoraytiruv qatlami
        StationArt(d.art, Modifier.size(86.dp).align(Alignment.CenterEnd).padding(end = 6.dp), Color.White, alpha = 0.45f)
        // The 34dp end padding keeps the label clear of the tick, which takes 22dp plus 6dp of
        // padding, or 28dp, from the top-end corner.
        Text(
            label, color = Color.White, style = AppTheme.type.bodyStrong.copy(fontSize = 14.sp),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 10.dp, end = 34.dp),
        )
        // This short bar in the design's accent colour marks the bottom-left corner.
        Box(Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 10.dp).width(40.dp).height(4.dp)
            .clip(RoundedCornerShape(2.dp)).background(d.accentColor()))
        // The tick uses the design's accent colour, so it matches the strip above.
        if (selected) SelectedTick(d.accentColor())
    }
}

@Composable
private fun TierDesignCard(type: StationType, tier: SurfaceTier, selected: Boolean, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier.height(122.dp).clip(shape)
            // Stansiya sirti drawStationSurface() orqali + ustidan qoraytiruv qatlami.
            .drawBehind {
                // drawBehind paints beneath the Box content. The surface is drawn first and then
                // darkened by an 18% black rect, so the white label stays readable.
                drawStationSurface(type, tier)
                drawRect(Color.Black.copy(alpha = 0.18f))
            }
            .then(if (selected) Modifier.border(2.5.dp, Color.White, shape)
                  else Modifier.border(1.dp, Color.White.copy(alpha = 0.15f), shape))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 30dp end padding leaves room for the 28dp tick in the top-end corner.
        Text(
            label, color = Color.White, style = AppTheme.type.bodyStrong.copy(fontSize = 13.sp),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 10.dp, end = 30.dp),
        )
        // A tier card has no design accent available, so its tick uses a fixed green.
        if (selected) SelectedTick(Color(0xFF17A155))
    }
}

@Composable
private fun BoxScope.SelectedTick(tint: Color) {
    // This is a BoxScope extension so it can align to TopEnd within the calling card's Box. It can
    // only be called inside such a Box.
    Box(
        Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp).clip(CircleShape).background(Color.White),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint) }
}
