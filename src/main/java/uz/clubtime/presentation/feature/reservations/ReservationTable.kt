/*
 * Draws the reservations list in Compose. DayGroupCard groups one day's reservations under a
 * header and draws each one with either MobileReservationRow or DeskReservationRow, chosen by the
 * compact flag. The desktop header row and DeskReservationRow share the fixed column widths, so
 * labels and cells line up. Row callbacks are bound to one reservation each, and status changes
 * are sent up as the reservation id plus the new status. LoadMoreFooter offers manual paging, and
 * AutoLoadMore watches the list's scroll position and calls onMore once the last row becomes
 * visible.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.tint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.datetime.toLocalDateTime
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import uz.clubtime.presentation.components.accentColor
import uz.clubtime.presentation.components.icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * These fixed widths are used by both the desktop column header and every DeskReservationRow cell,
 * so changing one side alone shifts the labels off their cells. The customer column has no
 * constant because it takes the remaining width through weight(1f).
 */
val ColTimeW = 150.dp
val ColStationW = 160.dp
val ColStatusW = 220.dp

/**
 * One day group card: a day header (number block + weekday + count) and the day's
 * reservation rows separated by hairlines. [compact] switches between the desktop
 * layout (full column header row) and the mobile layout (no column header).
 */
@Composable
fun DayGroupCard(
    day: LocalDate,
    list: List<Reservation>,
    byId: Map<String, Station>,
    today: LocalDate,
    tz: TimeZone,
    onOpen: ((Reservation) -> Unit)?,
    onStatus: ((String, ReservationStatus) -> Unit)?,
    compact: Boolean = false,
) {
    // Strings and colors are read once per composition. isToday switches the card border, the
    // header tint, the day tile and the header texts to the accent variants.
    val s = localStrings.current
    val colors = AppTheme.colors
    val isToday = day == today
    val shape = RoundedCornerShape(Dimens.cardRadius)
    // Clip comes before background so the surface fill follows the rounded corners. The border
    // reuses the same shape so its outline matches the clipped edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(
                1.dp,
                if (isToday) colors.accent.tint(45) else colors.hairline1,
                shape,
            ),
    ) {
        // Day header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isToday) colors.accent.tint(9) else colors.text.copy(alpha = 0.03f))
                .padding(
                    horizontal = if (compact) 12.dp else 16.dp,
                    vertical = if (compact) 10.dp else 12.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The day-number tile is filled with the accent and shows a white digit for today;
            // other days get surface2 with the normal text color.
            Box(
                modifier = Modifier
                    .size(if (compact) 36.dp else 40.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (isToday) colors.accent else colors.surface2),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    day.dayOfMonth.toString(),
                    color = if (isToday) Color.White else colors.text,
                    style = AppTheme.type.mono.copy(
                        fontSize = if (compact) 15.sp else 17.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // For today the title reads "today" and the caption joins the weekday and the date.
            // Other days show the date as the title and only the weekday beneath it. isoDayNumber
            // runs from 1 for Monday to 7 for Sunday.
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    text = if (isToday) s.today else s.dayMonth(day.dayOfMonth, day.monthNumber),
                    color = if (isToday) colors.accent else colors.text,
                    style = AppTheme.type.bodyStrong.copy(fontSize = 15.sp),
                )
                Text(
                    text = if (isToday) {
                        "${s.weekdayName(day.dayOfWeek.isoDayNumber)} · ${s.dayMonth(day.dayOfMonth, day.monthNumber)}"
                    } else {
                        s.weekdayName(day.dayOfWeek.isoDayNumber)
                    },
                    color = colors.text2,
                    style = AppTheme.type.caption,
                )
            }
            // The weighted spacer takes all free width, which pushes the count chip to the right
            // edge of the header.
            Spacer(Modifier.weight(1f))
            // The count comes from list.size. An empty list still draws the header with a count of
            // 0 and no rows under it.
            Text(
                text = s.reservationCount(list.size),
                modifier = Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .background(if (isToday) colors.accent.tint(14) else colors.surface2)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = if (isToday) colors.accent else colors.text2,
                style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
            )
        }
        // Only the desktop layout gets this header, because mobile rows have no fixed columns to
        // label.
        if (!compact) {
            // Desktop column header.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 28.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A start padding of 28dp equals the desk row's 12dp start padding plus the 4dp
                // stripe plus the 12dp spacer, so the first label starts exactly over the time
                // cell. The 16dp end padding matches the row's end padding.
                ColLabel(s.reservationColTime, Modifier.width(ColTimeW))
                ColLabel(s.reservationStation, Modifier.width(ColStationW))
                ColLabel(s.reservationColCustomer, Modifier.weight(1f))
                ColLabel(s.reservationColStatus, Modifier.width(ColStatusW), TextAlign.End)
                // 26dp is the row's trailing 8dp spacer plus its 18dp chevron or placeholder,
                // which keeps the status label right-aligned over the status cell.
                Spacer(Modifier.width(26.dp))
            }
        }
        // A hairline is drawn only before rows with an index above 0, so it appears between rows
        // and never above the first one. It is inset by the same horizontal padding as the header.
        list.forEachIndexed { i, r ->
            if (i > 0) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (compact) 12.dp else 16.dp)
                        .height(1.dp)
                        .background(colors.hairline1),
                )
            }
            if (compact) {
                // byId can return null for an unknown stationId, in which case the row shows a
                // generic station label. Each callback is wrapped in remember keyed on the
                // callback and the reservation, so the row gets the same lambda instance until
                // either of them changes. A null callback stays null, which turns off clicking or
                // the status actions.
                MobileReservationRow(
                    r,
                    byId[r.stationId],
                    today,
                    tz,
                    onOpen?.let { open -> remember(open, r) { { open(r) } } },
                    onStatus?.let { set ->
                        remember(set, r) { { st: ReservationStatus -> set(r.id, st) } }
                    },
                )
            } else {
                DeskReservationRow(
                    r,
                    byId[r.stationId],
                    today,
                    tz,
                    onOpen?.let { open -> remember(open, r) { { open(r) } } },
                    onStatus?.let { set ->
                        remember(set, r) { { st: ReservationStatus -> set(r.id, st) } }
                    },
                )
            }
        }
        // The spacer adds a little space below the last row, inside the rounded card.
        Spacer(Modifier.height(4.dp))
    }
}

/** For the mobile version: the status bar plus the time column and the whole title. */
@Composable
fun MobileReservationRow(
    r: Reservation, station: Station?, today: LocalDate, tz: TimeZone,
    onClick: (() -> Unit)?,
    onStatus: ((ReservationStatus) -> Unit)?,
) {
    val s = localStrings.current
    val c = AppTheme.colors
    // The status color fills the 4dp stripe on the left, so rows can be told apart by status at a
    // glance.
    val status = r.status.color(c)
    // The marks appear only on the live booking of today or earlier: a future reservation
    // cannot be "arrived".
    val showMarks = onStatus != null &&
        r.status == ReservationStatus.ACTIVE &&
        r.startsAt.toLocalDateTime(tz).date <= today
    // clickable is applied before padding so the touch area and its ripple cover the padded row.
    // The whole chain is skipped when onClick is null.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 10.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.width(4.dp).height(44.dp).clip(RoundedCornerShape(2.dp)).background(status),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    rangeOf(r, tz),
                    style = AppTheme.type.mono.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
                    color = c.text, maxLines = 1,
                )
                // Open-ended reservations show the VIP label in place of a duration, because they
                // have no end to measure against.
                Text(
                    if (r.isOpenEnded) s.reservationVip else durationLabel(r.durationMin, s),
                    style = AppTheme.type.microLabel, color = c.text2, maxLines = 1,
                )
            }
            Text(
                r.customerName,
                style = AppTheme.type.bodyStrong.copy(fontSize = 15.sp),
                color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The secondary line joins the phone, when non-null, and the note, when not blank,
            // with " · ". For example, a null phone and the note "late" give "late". When both are
            // missing, or the phone is an empty string and there is no note, the result is blank
            // and the line is skipped.
            val sub = listOfNotNull(r.phone, r.note.takeIf { it.isNotBlank() }).joinToString(" · ")
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    style = AppTheme.type.caption,
                    color = c.text2, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The right column is capped at 118dp so the weighted name column keeps most of the width
        // on narrow screens.
        Column(
            modifier = Modifier.widthIn(max = 118.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.End,
        ) {
            if (showMarks && onStatus != null) {
                // Both marks feed the single onStatus callback, each with a fixed target status.
                ArrivedNoShowActions(
                    onArrived = { onStatus(ReservationStatus.ARRIVED) },
                    onNoShow = { onStatus(ReservationStatus.NO_SHOW) },
                )
            } else {
                // The marked / expired / cancelled one - just a status pill.
                StatusPill(r.status)
            }
            // This uses the compact badge variant and falls back to the generic station label when
            // the station is null.
            StationBadge(station?.name ?: s.reservationStation, station, compact = true)
        }
    }
}

// Column header label: uppercases the given text and draws it on one line
// in the muted micro-label style.
@Composable
private fun ColLabel(text: String, modifier: Modifier, align: TextAlign = TextAlign.Start) =
    Text(
        text.uppercase(), modifier = modifier, style = AppTheme.type.microLabel,
        color = AppTheme.colors.muted, textAlign = align, maxLines = 1,
    )

/**
 * One row of the desk reservations table: status stripe, time range with duration, station badge,
 * guest name with phone and note, and a status cell. ACTIVE rows starting today or earlier show
 * arrived / no-show actions instead of the status pill. When `onClick` is set the row is clickable,
 * highlighted on hover and ends with a chevron.
 */
@Composable
fun DeskReservationRow(
    r: Reservation,
    station: Station?,
    today: LocalDate,
    tz: TimeZone,
    onClick: (() -> Unit)?,
    onStatus: ((ReservationStatus) -> Unit)?,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // The interaction source is remembered so hover tracking survives recompositions. hovered
    // turns true only while a pointer is over the row.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val statusColor = r.status.color(colors)
    // Mutation affordances are today-and-earlier-only for ACTIVE rows.
    val isActionable = onStatus != null
        && r.status == ReservationStatus.ACTIVE
        && !r.startsAt.toLocalDateTime(tz).date.let { d ->
            d.compareTo(today) > 0
        }

    // The hover tint is drawn only when the row is clickable, so rows that can't be opened give no
    // visual hint. clickable comes before padding so the padded area also responds. The
    // isActionable rule above is the same as showMarks in the mobile row: !(date > today) means
    // the local start date is on or before today.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(interaction)
            .background(
                if (hovered && onClick != null) colors.accent.tint(6) else Color.Transparent,
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Status color stripe (4 dp).
        Box(
            Modifier
                .width(4.dp)
                .height(40.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(statusColor),
        )
        // This 12dp gap is part of the 28dp offset the desktop header uses to line up its first
        // label.
        Spacer(Modifier.width(12.dp))

        // ── Time cell: mono start–end range and the duration below, or the start with an arrow
        //    and the VIP label for open-ended rows.
        Column(Modifier.width(ColTimeW), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The desk row uses the same rangeOf and durationLabel helpers as the mobile row, only
            // with larger type.
            Text(
                text = rangeOf(r, tz),
                style = AppTheme.type.mono.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
                color = colors.text,
                maxLines = 1,
            )
            Text(
                text = if (r.isOpenEnded) s.reservationVip else durationLabel(r.durationMin, s),
                style = AppTheme.type.caption,
                color = colors.text2,
                maxLines = 1,
            )
        }

        // ── Station badge cell.
        Box(Modifier.width(ColStationW), contentAlignment = Alignment.CenterStart) {
            // Inside the fixed-width cell the badge is left-aligned at full size.
            StationBadge(
                name = station?.name ?: s.reservationStation,
                station = station,
            )
        }

        // ── Guest block — name primary, phone + note secondary, single line caption.
        Column(
            Modifier.weight(1f).padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                r.customerName,
                style = AppTheme.type.bodyStrong.copy(fontSize = 15.sp),
                color = colors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The desk row builds the same phone-and-note line as the mobile row, but clips it to
            // one line to keep the row height even.
            val sub = listOfNotNull(r.phone, r.note.takeIf { it.isNotBlank() }).joinToString(" · ")
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    style = AppTheme.type.caption,
                    color = colors.text2,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // ── Status / actions column — fixed width so right-aligned action chips line up
        //    across rows regardless of status pill widths.
        Row(
            Modifier.width(ColStatusW),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Actionable rows show two SmallAction chips in place of the pill, tinted with free
            // for arrived and over for no-show.
            if (isActionable && onStatus != null) {
                // Remembered so the callbacks stay stable across recompositions.
                val onArrived = remember(onStatus) { { onStatus(ReservationStatus.ARRIVED) } }
                val onNoShow = remember(onStatus) { { onStatus(ReservationStatus.NO_SHOW) } }
                SmallAction(s.reservationStatusArrived, colors.free, onArrived)
                SmallAction(s.reservationStatusNoShow, colors.over, onNoShow)
            } else {
                StatusPill(r.status)
            }
        }

        // When the row isn't clickable, an 18dp spacer takes the chevron's place. This keeps the
        // status column in the same spot whether or not a row can be opened, and matches the
        // header's trailing 26dp.
        Spacer(Modifier.width(8.dp))
        if (onClick != null) {
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = if (hovered) colors.text2 else colors.muted,
                modifier = Modifier.size(18.dp),
            )
        } else {
            Spacer(Modifier.width(18.dp))
        }
    }
}

/**
 * Draws a rounded chip tinted with the station type's accent color, with that type's icon and the
 * given name, truncated to one line. When the station is null the chip uses the muted color, drops
 * the icon, and shows the fallback name passed in by the caller. compact shrinks the corner
 * radius, padding, spacing, icon size and font size for mobile rows.
 */
@Composable
fun StationBadge(
    name: String,
    station: Station?,
    compact: Boolean = false
) {
    val colors = AppTheme.colors
    // The same accent value drives the icon tint, a 13 tint for the fill and a 30 tint for the
    // border, so all three stay in step.
    val accent = if (station != null) station.type.accentColor(colors) else colors.muted
    val radius = if (compact) 9.dp else 10.dp

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(radius))
            .background(accent.tint(13))
            .border(1.dp, accent.tint(30), RoundedCornerShape(radius))
            .padding(horizontal = if (compact) 7.dp else 10.dp, vertical = if (compact) 4.dp else 7.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (station != null) {
            Icon(
                imageVector = station.type.icon,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(if (compact) 12.dp else 15.dp)
            )
        }
        // The compact badge uses 11sp; otherwise the caption style's own font size is kept, and
        // only the weight is forced to ExtraBold.
        Text(
            text = name,
            style = AppTheme.type.caption.copy(
                fontSize = if (compact) 11.sp else AppTheme.type.caption.fontSize,
                fontWeight = FontWeight.ExtraBold
            ),
            color = colors.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Footer under the reservation list: a spinner while loading, otherwise a
 * "load more" button. Renders nothing when there is nothing more to load.
 */
@Composable
fun LoadMoreFooter(
    hasMore: Boolean,
    loading: Boolean,
    onMore: () -> Unit,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // Nothing is drawn only when there is nothing more to load and no load in progress. While
    // loading, the spinner replaces the button, so onMore can't be tapped again until the current
    // page finishes.
    if (!hasMore && !loading) return
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                s.reservationLoadMore,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surface2)
                    .border(1.dp, colors.hairline1, RoundedCornerShape(12.dp))
                    .clickable(onClick = onMore)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = colors.text,
                style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}

/* ─── Автоподгрузка следующих страниц ───────────────────────────────────
 * Пока `enabled`, следит за индексом последнего видимого ряда и общим числом
 * рядов списка и вызывает `onMore`, когда последний ряд стал видимым.
 */
@Composable
fun AutoLoadMore(
    listState: LazyListState,
    enabled: Boolean,
    onMore: () -> Unit,
) {
    // rememberUpdatedState lets the long-running effect below always call the newest onMore
    // without restarting the effect each time the caller passes a new lambda.
    val latest by rememberUpdatedState(onMore)
    // The effect restarts when the list state or enabled changes. Turning enabled off cancels the
    // running collection, and the effect then returns at once.
    LaunchedEffect(listState, enabled) {
        if (!enabled) return@LaunchedEffect
        // The flow reads layoutInfo and emits a pair of the last visible index (the value named
        // first holds lastOrNull) and the total item count. The index is -1 when nothing is
        // visible.
        snapshotFlow {
            val first = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            (first?.index ?: -1) to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (last, total) ->
                if (last >= total - 1) {
                    // distinctUntilChanged means onMore fires once per new pair, not on every
                    // scroll frame. With 20 items and item 19 visible, 19 >= 19 triggers a call.
                    // Once a page appends and the total becomes 40, index 19 no longer triggers
                    // anything until item 39 shows. An empty list gives -1 and 0, and -1 >= -1
                    // also calls onMore.
                    latest()
                }
            }
    }
}
