/*
 * Renders one station as a clickable card whose look follows its live session state. Display
 * strings come from stationDisplay and the state from effectiveState, both for the same instant.
 * One of four backgrounds is picked: plate brush, floor surface, brand brush, or neutral surface
 * with a hairline. Flags derived from that state (plate, surfaced, paused, over) then drive
 * shadow, scrims, foreground colour and which of three body layouts appears. TileStatusChip draws
 * the state label, and the two hm extensions format instants and local times as zero-padded hours
 * and minutes.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppColors
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.presentation.feature.reservations.ReservationBadge
import uz.clubtime.presentation.feature.stations.effectiveState
import uz.clubtime.presentation.feature.stations.openedUsedParts
import uz.clubtime.presentation.feature.stations.reminderLineTight
import uz.clubtime.presentation.feature.stations.stationDisplay

/**
 * Applied through heightIn, so a tile may grow taller than this but never shorter, which gives the
 * weighted inner column room to push bottom rows down.
 */
private val TileMinHeight = 140.dp

/**
 * Station card that keeps a fixed grid position; state lives in colour. A running/over tile becomes a
 * colour "plate" and shows its live cost in big monospace as the hero; over tiles get a ring and paused
 * tiles a scrim. All timing comes from [stationDisplay]/[effectiveState].
 *
 * Tiles without a floor [SurfaceTier] carry a right-edge art watermark (the brand art of [design], else
 * [fallbackArt] for the category); a colour-brand tile ([design]) fills with its brand brush. A [tier]
 * paints [drawStationSurface] and gives idle tiles a full-width start button.
 */
@Composable
fun StationTile(
    station: Station,
    now: Instant,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onStart: () -> Unit = {},
    design: StationDesign? = null,
    tier: SurfaceTier? = null,
    reservation: Reservation? = null,
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // Both d and liveState are computed from the same now, so text and colour never disagree
    // within one composition; the tile only ticks when the caller recomposes it with a newer
    // instant.
    val d = stationDisplay(station, now, s)
    val liveState = effectiveState(station, now)
    // onPlate is nothing more than whether plateColors returned a value, so every later plate
    // decision follows that single call.
    val plate = plateColors(liveState, d.isVip)
    val onPlate = plate != null
    val over = liveState == SessionState.OVER
    val paused = liveState == SessionState.PAUSED
    val shape = RoundedCornerShape(20.dp)
    // Tier wins over design, which wins over the theme accent; here the accent only tints the two
    // shadow colours.
    val accent = when {
        tier != null -> surfaceTierAccent(tier)
        design != null -> design.accentColor()
        else -> colors.accent
    }
    // Plate tiles lift higher and cast a stronger accent-tinted shadow.
    val shadow = modifier
        .heightIn(min = TileMinHeight)
        .shadow(
            elevation = if (onPlate) 10.dp else 2.dp,
            shape = shape,
            clip = false,
            ambientColor = accent.copy(alpha = if (onPlate) 0.35f else 0.10f),
            spotColor = accent.copy(alpha = if (onPlate) 0.5f else 0.15f),
        )
        .clip(shape)
    // Plate is checked first, so a branded or floor-tier station that is on a plate shows the
    // plate brush instead of its own surface; only the neutral fallback gets the hairline border.
    val body = when {
        plate != null -> Modifier.background(plateBrush(plate))
        // drawBehind paints beneath the content, and the surface scrim is drawn after the surface
        // so it sits on top of it.
        tier != null -> Modifier.drawBehind {   // floor surface; scrim on top for text legibility
            drawStationSurface(station.type, tier)
            drawSurfaceScrim()
        }
        design != null -> Modifier.background(design.brush())
        else -> Modifier
            .background(colors.surface)
            .border(1.dp, colors.hairline1, shape)
    }
    // Added after the body background, so the 2dp ring is drawn over whatever fill the tile has,
    // plate or not.
    val overRing = if (over) Modifier.border(2.dp, colors.over, shape) else Modifier
    // Order matters: the caller's modifier, minimum height and shadow come first, then clip, so
    // the body fill and ring are cut to the rounded shape while the shadow stays outside it.
    val bg = shadow
        .then(body)
        .then(overRing)
    // Surfaced (brand / floor-tier) and plate tiles use the plate foreground; neutral tiles keep the
    // theme text colour.
    val onSurface = design != null || tier != null
    // Theme text colour is kept only for neutral tiles with no plate; for example a branded idle
    // tile has onSurface true and gets the plate foreground.
    val fg = if (!onSurface && !onPlate) colors.text else AppColors.Plate.onPlate

    // clickable goes last, so the hit area and ripple cover the whole clipped card, including
    // scrims and art.
    Box(modifier = bg.clickable(onClick = onClick)) {
        // Legibility scrim over brand / floor-tier surfaces when the tile is not a plate.
        if (onSurface && !onPlate) {
            // Floor-tier tiles get this 0.45 layer on top of the scrim already drawn by
            // drawSurfaceScrim; brand tiles get 0.5 here only.
            Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = if (tier != null) 0.45f else 0.5f)))
        }
        // Box children stack in call order, so the paused scrim covers the legibility scrim but
        // stays beneath the art and text drawn afterwards.
        if (paused) Box(Modifier.matchParentSize().background(AppColors.Plate.pausedScrim))
        if (tier == null) {
            // Art watermark: the brand's own art, else the category fallback.
            val art = design?.art ?: fallbackArt(station.type)
            // Mirrors the foreground rule but tests design instead of onSurface, since this block
            // only runs when tier is null.
            val artTint = if (design == null && !onPlate) colors.text else AppColors.Plate.onPlate
            StationArt(
                art = art,
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp).size(64.dp),
                tint = artTint,
                alpha = if (design != null) 0.09f else 0.06f,
            )
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (reservation != null) {
                    // The badge turns light-on-dark for any surfaced or plate tile, and is drawn
                    // inline everywhere except on desktop.
                    ReservationBadge(reservation = reservation, now = now, onDark = onSurface || onPlate, inline = !isDesktopUi())
                }
                Box(Modifier.weight(1f))   // shove the status chip to the right edge
                // Off desktop the reservation badge takes the status chip's place.
                if (reservation == null || isDesktopUi()) {
                    // Surfaced tiles pass true for onPlate as well, so brand and floor-tier tiles
                    // get the solid chip even when not on a plate.
                    TileStatusChip(liveState = liveState, onPlate = onSurface || onPlate, colors = colors)
                }
            }
            // One line with an ellipsis keeps the header height fixed, so the weighted area below
            // gets a predictable share.
            Text(
                text = station.name,
                style = AppTheme.type.body.copy(
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 14.sp,
                ),
                color = fg,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 5.dp),
            )

            // With the outer column filling the tile, this weight hands it all remaining height,
            // which the Spacers in each branch use to pin their last rows to the bottom.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),   // takes the rest of the tile height
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Branches are tested in order, so if plateColors ever gave a plate for a paused
                // state, the plate layout would be shown rather than the paused one.
                when {
                    onPlate -> {
                        // Hero: the live cost in big mono on plate tiles; autoSize shrinks long costs to fit.
                        BasicText(
                            text = d.cost,
                            style = AppTheme.type.mono.copy(
                                color = AppColors.Plate.onPlate,
                                fontSize = 23.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                            softWrap = false,
                            maxLines = 1,
                            autoSize = TextAutoSize.StepBased(minFontSize = 14.sp, maxFontSize = 23.sp, stepSize = 1.sp),
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        )
                        // Pushes the reminder or rate line and the time row to the bottom of the
                        // tile, leaving the cost at the top.
                        Spacer(Modifier.weight(1f))
                        // Limit reminder when the session has a cap; otherwise the rate, except on VIP tiles.
                        if (d.hasReminder && station.session?.cap != null) {
                            // Needs both a reminder flag and a session cap; autoSize steps from
                            // 10sp down to 7sp by 0.5sp, so at most seven sizes are tried before
                            // the line is clipped.
                            BasicText(
                                text = reminderLineTight(d),
                                style = AppTheme.type.caption.copy(color = AppColors.Plate.onPlate.copy(alpha = 0.9f), fontSize = 9.5.sp, fontWeight = FontWeight.Bold),
                                softWrap = false,
                                maxLines = 1,
                                autoSize = TextAutoSize.StepBased(minFontSize = 7.sp, maxFontSize = 10.sp, stepSize = 0.5.sp),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else if (!d.isVip) {
                            // A VIP tile without a cap reminder shows neither this rate nor the
                            // reminder line.
                            Text("${d.rate}/${s.perHour}", style = AppTheme.type.mono.copy(fontSize = 10.sp), color = AppColors.Plate.onPlate.copy(alpha = 0.85f), maxLines = 1)
                        }
                        // Opened time on the left, used time on the right; only the used line when
                        // there is no opened time.
                        val (openedT, usedT) = openedUsedParts(d)
                        // Shared by the opened and used texts so both halves of the row line up in
                        // size and weight.
                        val timeStyle = AppTheme.type.mono.copy(color = AppColors.Plate.onPlate.copy(alpha = 0.95f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        if (openedT != null) {
                            // SpaceBetween pins the opened time to the left edge and the used time
                            // to the right, however long each is.
                            Row(Modifier.fillMaxWidth().padding(top = 7.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text(openedT, style = timeStyle, maxLines = 1)
                                Text(usedT, style = timeStyle, maxLines = 1)
                            }
                        } else {
                            // Kept at the same top padding as the two-part row, so the bottom
                            // block's height does not change when the opened time is missing.
                            Text(usedT, style = timeStyle, modifier = Modifier.padding(top = 7.dp), maxLines = 1)
                        }
                    }
                    paused -> {
                        // The running timer is the paused tile's hero, with the cost shown smaller
                        // beneath it; on neutral tiles both use the theme's secondary colours.
                        Text(
                            text = d.timer,
                            style = AppTheme.type.mono.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
                            color = if (onSurface) fg.copy(alpha = 0.95f) else colors.text2,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        Text(
                            text = d.cost,
                            style = AppTheme.type.mono.copy(fontSize = 11.sp),
                            color = if (onSurface) fg.copy(alpha = 0.75f) else colors.muted,
                            maxLines = 1,
                            modifier = Modifier.padding(top = 3.dp),
                        )
                        // Keeps the timer and cost at the top; nothing is placed below this spacer
                        // in the paused layout.
                        Spacer(Modifier.weight(1f))
                    }
                    else -> {   // free station: rate line, then a start button at the bottom
                        // Every state that is neither on a plate nor paused ends up here, and
                        // shows the hourly rate and a start control.
                        Text(
                            text = "${d.rate}/${s.perHour}",
                            style = AppTheme.type.mono.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                            color = if (onSurface) fg.copy(alpha = 0.8f) else colors.muted,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        Spacer(Modifier.weight(1f))
                        // Floor-tier tiles wear the full-width surface start button; the others keep
                        // the MonoButton.
                        if (tier != null) {
                            // Both start controls call onStart rather than onClick, so starting a
                            // session and tapping the tile stay separate actions.
                            SurfaceStartButton(
                                label = s.start,
                                onClick = onStart,
                                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                            )
                        } else {
                            // Branded tiles colour the button from the brand's colorTo with the
                            // plate foreground; other tiles pass null for both fg and bg.
                            MonoButton(
                                icon = Icons.Filled.PlayArrow,
                                label = s.start,
                                onClick = onStart,
                                modifier = Modifier.fillMaxWidth(),
                                fg = if (design != null) AppColors.Plate.onPlate else null,
                                bg = if (design != null) parseHexColor(design.colorTo, colors.text) else null,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the state label in lower case, either as a solid PlateChip on plate and surfaced tiles, or
 * as a pill holding a state-coloured dot and secondary-coloured text on neutral tiles.
 */
@Composable
private fun TileStatusChip(liveState: SessionState, onPlate: Boolean, colors: AppColorPalette) {
    val s = LocalStrings.current
    // Kotlin's lowercase() ignores the device locale, so the same label always lowercases the same
    // way.
    val label = liveState.label(s).lowercase()
    if (onPlate) {
        // Solid chip on plate and surfaced tiles.
        PlateChip(text = label)
    } else {
        // A 99dp corner radius is larger than half the pill's height, so the ends become full
        // semicircles.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(99.dp))
                .background(colors.surface2)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(liveState.color(colors))
            )
            // The text stays in the neutral secondary colour, leaving the state colour to the dot
            // alone.
            Text(
                text = label,
                style = AppTheme.type.caption.copy(fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp),
                color = colors.text2,
            )
        }
    }
}

/**
 * Converts in the zone the system has at call time, so one instant can read differently on devices
 * in other zones; seconds are dropped, e.g. hour 7 and minute 5 give "07:05".
 */
fun Instant.hm(): String = toLocalDateTime(TimeZone.currentSystemDefault())
    .let { "${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}" }

/**
 * Same zero-padded format with no zone conversion, because a LocalTime is already wall-clock time;
 * e.g. 21:03:59 gives "21:03".
 */
fun LocalTime.hm(): String =
    "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
