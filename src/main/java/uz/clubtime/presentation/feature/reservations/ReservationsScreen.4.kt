package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.tint

private val RowH = 48.dp
private val HeaderH = 30.dp

// ---- Day grid (horizontally scrollable) --------------------------

@Composable
private fun DayGrid(
    stations: List<Station>,
    items: List<Reservation>,
    day: LocalDate,
    today: LocalDate,
    now: Instant,
    tz: TimeZone,
    focusStationId: String?,
    desktop: Boolean,
    onBlockTap: (id: String) -> Unit,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val nameW = if (desktop) 120.dp else 84.dp
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // On desktop the 24 hours share the width left after the name column so the whole day
        // fits; on mobile each hour is a fixed 48dp and the timeline scrolls.
        val hourW = if (desktop) (maxWidth - nameW) / 24f else 48.dp
        // Skip hour labels when the scaled width gets too tight to read.
        val labelEvery = if (hourW < 34.dp) 2 else 1
        val density = LocalDensity.current
        val hourPx = with(density) { hourW.toPx() }
        val hs = rememberScrollState()
        // Start of the day in tz, not UTC, so block offsets and the now marker line up with the
        // local hour labels. A DST day may be 23 or 25 hours long, yet the grid always draws 24
        // columns.
        val dayStart = day.atStartOfDayIn(tz)
        // Minutes since local midnight for today, clamped to 0..1440; -1 marks any other day and
        // disables the now line, pill, elapsed shading and re-centring. Example: 14:30 local gives
        // 870.
        val nowMin = if (day == today) (now - dayStart).inWholeMinutes.toInt().coerceIn(0, 24 * 60) else -1
        // Only re-centre when the day or width changes, not on every `now` tick.
        LaunchedEffect(day, hourPx) {
            // Centres the viewport on the current time, clamped at 0 so early hours don't scroll
            // negative. Example: nowMin 600 (10:00), hourPx 120, viewport 360 gives 600/60*120 -
            // 180 = 1020. Only today has nowMin >= 0, so other days keep their scroll position.
            if (nowMin >= 0) hs.scrollTo((nowMin / 60f * hourPx - hs.viewportSize / 2f).coerceAtLeast(0f).toInt())
        }
        // Id of the hovered station row, shared by the name column and the timeline.
        var hoverId by remember { mutableStateOf<String?>(null) }
        // Background priority: the focused station beats hover, which beats zebra striping on odd
        // rows.
        fun rowBg(index: Int, id: String): Color = when {
            id == focusStationId -> tint(colors.accent, 10)
            id == hoverId -> tint(colors.accent, 6)
            index % 2 == 1 -> colors.text.copy(alpha = 0.025f)
            else -> Color.Transparent
        }
        val shape = RoundedCornerShape(Dimens.cardRadius)
        Column(
            Modifier.fillMaxWidth().clip(shape).background(colors.surface)
                .border(1.dp, colors.hairline1, shape),
        ) {
            Row(Modifier.fillMaxWidth()) {
                // ---- Fixed station-name column (header corner + rows) ----
                Column(Modifier.width(nameW)) {
                    Box(
                        Modifier.fillMaxWidth().height(HeaderH).padding(start = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            dayLabelOf(day, today, s).uppercase(),
                            style = AppTheme.type.microLabel.copy(fontWeight = FontWeight.Bold),
                            color = if (day == today) colors.accent else colors.muted,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    stations.forEachIndexed { idx, st ->
                        Box(
                            Modifier.fillMaxWidth().height(RowH).background(rowBg(idx, st.id))
                                .padding(horizontal = 10.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(st.name, style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                                color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }

                // ---- Scrollable 24h timeline ----
                Column(Modifier.weight(1f).horizontalScroll(hs)) {
                    // Hour header: labels and the current time pill share this band.
                    Box(Modifier.width(hourW * 24f).height(HeaderH)) {
                        Row(Modifier.fillMaxSize()) {
                            repeat(24) { h ->
                                Box(
                                    Modifier.width(hourW).fillMaxHeight(),
                                    contentAlignment = Alignment.BottomStart,
                                ) {
                                    // With labelEvery 2 only even hours are labelled; the columns
                                    // themselves stay one per hour.
                                    if (h % labelEvery == 0) {
                                        Text(
                                            h.toString().padStart(2, '0'),
                                            style = AppTheme.type.microLabel,
                                            color = colors.muted,
                                            modifier = Modifier.padding(start = 4.dp, bottom = 3.dp),
                                        )
                                    }
                                }
                            }
                        }
                        if (nowMin >= 0) {
                            Text(
                                clockOf(now, tz),
                                style = AppTheme.type.microLabel.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold),
                                color = colors.over,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                modifier = Modifier.align(Alignment.TopStart)
                                    .offset(x = hourW * (nowMin / 60f) - 20.dp)
                                    .width(40.dp)
                                    .padding(top = 2.dp),
                            )
                        }
                    }
                    // Station rows
                    stations.forEachIndexed { idx, st ->
                        val rows = items.filter { it.stationId == st.id }
                        // One interaction source per station row, remembered by its position in
                        // the list.
                        val interaction = remember { MutableInteractionSource() }
                        val hovered by interaction.collectIsHoveredAsState()
                        // Each row publishes its hover into the shared hoverId. It only clears the
                        // id if it still owns it, so leaving one row can't wipe a hover just taken
                        // by another.
                        LaunchedEffect(hovered) { if (hovered) hoverId = st.id else if (hoverId == st.id) hoverId = null }
                        Box(
                            Modifier.width(hourW * 24f).height(RowH)
                                .background(rowBg(idx, st.id))
                                .hoverable(interaction),
                        ) {
                            Canvas(Modifier.fillMaxSize()) {
                                // Shades the part of today that has elapsed. It uses > 0 rather
                                // than >= 0 because at 00:00 the width would be zero.
                                if (nowMin > 0) drawRect(colors.text.copy(alpha = 0.04f), size = Size(nowMin / 60f * hourPx, size.height))
                                // 0..24 inclusive draws 25 hour lines so the closing midnight edge
                                // gets a line too; the h < 24 guard keeps half-hour guides inside
                                // the day.
                                for (h in 0..24) {
                                    val x = h * hourPx
                                    drawLine(colors.hairline1, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
                                    if (h < 24) {   // faint half-hour guide
                                        val hx = x + hourPx / 2f
                                        drawLine(colors.hairline1.copy(alpha = colors.hairline1.alpha * 0.45f), Offset(hx, 0f), Offset(hx, size.height), strokeWidth = 1f)
                                    }
                                }
                                // Bottom separator drawn 1px up so it stays inside the canvas
                                // bounds.
                                drawLine(colors.hairline1, Offset(0f, size.height - 1f), Offset(size.width, size.height - 1f), strokeWidth = 1f)
                                if (nowMin >= 0) drawLine(colors.over, Offset(nowMin / 60f * hourPx, 0f), Offset(nowMin / 60f * hourPx, size.height), strokeWidth = 2f)
                            }
                            rows.forEach { r ->
                                val sMin = (r.startsAt - dayStart).inWholeMinutes.toInt().coerceIn(0, 24 * 60)
                                // Open-ended bookings run to the end of the day; others are
                                // clamped to midnight. Example: 22:00 to 02:00 next day draws
                                // 1320..1440.
                                val eMin = if (r.isOpenEnded) 24 * 60 else (r.endsAt - dayStart).inWholeMinutes.toInt().coerceIn(0, 24 * 60)
                                // Skips blocks with no visible length on this day, such as ones
                                // wholly before or after it, which clamp to equal ends, or
                                // zero-length ones.
                                if (eMin <= sMin) return@forEach
                                val left = hourW * (sMin / 60f)
                                val wd = hourW * ((eMin - sMin) / 60f)
                                val c = color(r.status, colors)
                                // At 110dp or more the block has room for the time range; narrower
                                // blocks show only the name, plus the VIP mark when open-ended.
                                val wide = wd >= 110.dp
                                Row(
                                    Modifier.offset(x = left + 1.dp).width(wd - 2.dp).height(RowH - 8.dp)
                                        .align(Alignment.CenterStart)
                                        .clip(RoundedCornerShape(8.dp)).background(tint(c, 22)).clickable { onBlockTap(r.id) },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(Modifier.width(3.dp).fillMaxHeight().background(c))
                                    Text(
                                        if (wide) "${rangeOf(r, tz)} · ${r.customerName}"
                                        else if (r.isOpenEnded) "${r.customerName} · VIP" else r.customerName,
                                        style = AppTheme.type.microLabel.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold),
                                        color = c, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.padding(horizontal = 6.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Legend
            Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                LegendDot(colors.accent, s.reservationStatusActive)
                LegendDot(colors.free, s.reservationStatusArrived)
                // The "now" legend entry only appears when the now line is drawn.
                if (day == today) LegendDot(colors.over, s.reservationLegendNow)
            }
        }
    }
}
