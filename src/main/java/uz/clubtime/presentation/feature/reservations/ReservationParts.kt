/*
 * Shared pieces for the reservation screens: helpers turn instants, days and minute counts into
 * labels, small click classes turn list actions into ReservationsEvent calls, and composables draw
 * rows, cards, pills, day headers, empty hints and chip strips. ReservationRow is the base line;
 * ReservationItem and ReservationCard wrap it with different actions, while DayReservations hands
 * a day's list to DayGroupCard. ReservationStatus.color is the single status-to-colour map, used
 * by both the pill and the row's side bar. RefreshButton and ReservationsHeaderButton read
 * ReservationRepository from Koin directly rather than through the view model.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.char
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.formatClock
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.usecase.ReservationRules
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.tint
import uz.clubtime.presentation.navigation.ReservationEditRoute

/** Headline family of the list view; the Roboto face is not bundled, so the platform sans-serif stands in. */
internal val Roboto: FontFamily = FontFamily.SansSerif

/** Sends an editor change to the view model. */
internal fun edit(vm: ReservationsViewModel, change: (ReservationEditor) -> ReservationEditor) =
    vm.onEvent(ReservationsEvent.Edit(change))

/**
 * A function object that holds the view model and the reservation; each call sends SetStatus with
 * ARRIVED for r.id.
 */
internal class ArrivedClick(private val vm: ReservationsViewModel, private val r: Reservation) : () -> Unit {
    override fun invoke() = vm.onEvent(ReservationsEvent.SetStatus(r.id, ReservationStatus.ARRIVED))
}

/**
 * Same shape as ArrivedClick, sending NO_SHOW instead.
 */
internal class NoShowClick(private val vm: ReservationsViewModel, private val r: Reservation) : () -> Unit {
    override fun invoke() = vm.onEvent(ReservationsEvent.SetStatus(r.id, ReservationStatus.NO_SHOW))
}

/** Asks for confirmation first; the screen shows the dialog while confirmCancelId is set. */
internal class CancelClick(private val vm: ReservationsViewModel, private val r: Reservation) : () -> Unit {
    override fun invoke() = vm.onEvent(ReservationsEvent.AskCancel(r.id))
}

/** "HH:mm" of [i] in [tz]. */
internal fun clockOf(i: Instant, tz: TimeZone): String = formatClock(i.toLocalDateTime(tz).time)

/** "18:00–20:00", or "18:00 →" for an open-ended hold. */
internal fun rangeOf(r: Reservation, tz: TimeZone): String =
    if (r.isOpenEnded) "${clockOf(r.startsAt, tz)} →" else "${clockOf(r.startsAt, tz)}–${clockOf(r.endsAt, tz)}"

/** Today / yesterday by name, any other day as "15 Dec". */
internal fun dayLabelOf(d: LocalDate, today: LocalDate, s: Strings): String = when (d) {
    // today is tested first. With today on the 15th, the 14th matches yesterday, while the 16th
    // falls through to dayMonth.
    today -> s.today
    today.minus(DatePeriod(days = 1)) -> s.yesterday
    else -> s.dayMonth(d.dayOfMonth, d.monthNumber)
}

/** 90 → "1 h 30 min", 120 → "2 h", 45 → "45 min". */
internal fun durationLabel(min: Int, s: Strings): String {
    // Whole hours by integer division, with the remainder below as minutes; 0 ends in the first
    // branch as "0" minutes.
    val h = min / 60
    val m = min % 60
    return when {
        h == 0 -> "$m ${s.minutesShort}"
        m == 0 -> "$h ${s.hoursShort}"
        else -> "$h ${s.hoursShort} $m ${s.minutesShort}"
    }
}

/**
 * The when is exhaustive, so a new status won't compile until it gets a colour here.
 */
internal fun ReservationStatus.color(colors: AppColorPalette): Color = when (this) {
    ReservationStatus.ACTIVE -> colors.accent
    ReservationStatus.ARRIVED -> colors.free
    ReservationStatus.NO_SHOW -> colors.over
    ReservationStatus.CANCELLED -> colors.muted
}

internal object DateFormat {
    /** "15 December": the day and the month name of the current language. */
    fun dateShort(s: Strings): DateTimeFormat<LocalDate> = LocalDate.Format {
        // The pattern is the day number, a space, then the month name, with no year.
        dayOfMonth()
        char(' ')
        // MonthNames takes exactly twelve names in calendar order, so index 1 of monthName comes
        // first as January.
        monthName(MonthNames((1..12).map { s.monthName(it) }))
    }
}

@Composable
fun StatusPill(status: ReservationStatus) {
    val s = localStrings.current
    // One colour serves both the text and, through tint(14), the pill background.
    val c = status.color(AppTheme.colors)
    val label = when (status) {
        ReservationStatus.ACTIVE -> s.reservationStatusActive
        ReservationStatus.ARRIVED -> s.reservationStatusArrived
        ReservationStatus.NO_SHOW -> s.reservationStatusNoShow
        // Cancelled uses the payStatusCanceled string rather than a reservation-specific one.
        ReservationStatus.CANCELLED -> s.payStatusCanceled
    }
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(100.dp)).background(c.tint(14))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = c,
        maxLines = 1,
        style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
    )
}

@Composable
fun SmallAction(text: String, color: Color, onClick: () -> Unit) {
    // Modifier order matters: clip comes before background and clickable so the fill and ripple
    // keep the rounded shape, and padding comes after clickable so the padded area is tappable.
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(color.tint(14))
            .border(1.dp, color.tint(35), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = color,
        maxLines = 1,
        style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
    )
}

/** Marks a live reservation: the guest came, or never did. */
@Composable
fun ArrivedNoShowActions(onArrived: () -> Unit, onNoShow: () -> Unit) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // Arrived and no-show sit side by side; each tap only calls the callback it was given.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        SmallAction(s.reservationStatusArrived, colors.free, onArrived)
        SmallAction(s.reservationStatusNoShow, colors.over, onNoShow)
    }
}

/**
 * One reservation line: time range (with the date when [showDate]), guest, phone and note, the
 * station when named, and on the right [actions] or, without them, the status pill.
 */
@Composable
fun ReservationRow(
    r: Reservation,
    tz: TimeZone,
    stationName: String? = null,
    showDate: Boolean = false,
    onClick: (() -> Unit)?,
    actions: (@Composable () -> Unit)? = null,
) {
    val s = localStrings.current
    val c = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface)
            .border(1.dp, c.hairline1, RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The side bar takes the status colour, so a cancelled row is marked even when actions
        // replace the pill.
        Box(Modifier.width(4.dp).height(40.dp).clip(RoundedCornerShape(2.dp)).background(r.status.color(c)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // With showDate a prefix such as "15 Dec · " comes first; otherwise the prefix is
            // empty.
            val date = if (showDate) s.dayMonth(r.startsAt.toLocalDateTime(tz).dayOfMonth, r.startsAt.toLocalDateTime(tz).monthNumber) + " · " else ""
            // An open-ended hold shows the VIP label in place of a length, e.g. "18:00 → · VIP"
            // against "18:00–20:00 · 2 h".
            Text(
                date + rangeOf(r, tz) + " · " + (if (r.isOpenEnded) s.reservationVip else durationLabel(r.durationMin, s)),
                style = AppTheme.type.mono.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                color = c.text, maxLines = 1,
            )
            Text(r.customerName, style = AppTheme.type.bodyStrong, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a null station name, and takeIf drops a blank note, so a station
            // name with a phone and an empty note reads as those two joined by " · ".
            val sub = listOfNotNull(stationName, r.phone, r.note.takeIf { it.isNotBlank() }).joinToString(" · ")
            // The whole line is left out when nothing remains.
            if (sub.isNotBlank()) {
                Text(sub, style = AppTheme.type.caption, color = c.text2, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Given actions take the place of the status pill.
        if (actions != null) actions() else StatusPill(r.status)
    }
}

/** Row of a station's list: with the date, with the status actions and a cancel button. */
@Composable
fun ReservationItem(
    reservation: Reservation,
    tz: TimeZone,
    onOpenEdit: (ReservationEditRoute) -> Unit,
    vm: ReservationsViewModel,
    colors: AppColorPalette,
    s: Strings,
) {
    // The date is always shown here, and a tap opens the edit route for this reservation with its
    // own station.
    ReservationRow(
        r = reservation, tz = tz, showDate = true,
        onClick = { onOpenEdit(ReservationEditRoute(stationId = reservation.stationId, reservationId = reservation.id)) },
        actions = { StationReservationRowContent(reservation, vm, colors, s) },
    )
}

@Composable
fun StationReservationRowContent(item: Reservation, vm: ReservationsViewModel, colors: AppColorPalette, strings: Strings) {
    // ReservationRowContent builds the content, and its result is invoked at once inside this
    // composable.
    ReservationRowContent(item, vm, colors, strings)()
}

/** Card of the list view: the row with arrived / no-show for a live reservation of today or earlier. */
@Composable
fun ReservationCard(
    res: Reservation,
    stationName: String?,
    today: LocalDate,
    tz: TimeZone,
    onOpen: () -> Unit,
    onStatusChange: (ReservationStatus) -> Unit,
) {
    // Live means still ACTIVE and starting today or on an earlier day in tz. An active reservation
    // for tomorrow gets no buttons, while one left ACTIVE from last week still does.
    val live = res.status == ReservationStatus.ACTIVE && res.startsAt.toLocalDateTime(tz).date <= today
    // With null actions the row falls back to the status pill.
    ReservationRow(
        r = res, tz = tz, stationName = stationName, onClick = onOpen,
        actions = if (live) {
            { ArrivedNoShowActions({ onStatusChange(ReservationStatus.ARRIVED) }, { onStatusChange(ReservationStatus.NO_SHOW) }) }
        } else null,
    )
}

/** Day title of a station's list: "Today · Monday". */
@Composable
fun DayHeader(date: LocalDate, today: LocalDate, s: Strings, colors: AppColorPalette) {
    // isoDayNumber runs 1 for Monday to 7 for Sunday, so today's Monday header reads "TODAY ·
    // MONDAY".
    Text(
        "${dayLabelOf(date, today, s)} · ${s.weekdayName(date.dayOfWeek.isoDayNumber)}".uppercase(),
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
        color = if (date == today) colors.accent else colors.muted,
        style = AppTheme.type.microLabel.copy(fontWeight = FontWeight.Bold),
    )
}

/** "Load more" under a paged list; hidden once all of [list] is shown. */
@Composable
fun MoreItem(list: List<Reservation>, shown: Int, inSection: Boolean = false, onShow: () -> Unit) {
    // Inside a section the footer gets an inset to line up with the section's content.
    Box(if (inSection) Modifier.padding(horizontal = 12.dp) else Modifier) {
        // With 20 shown of 25 the footer offers more, and with 25 of 25 it does not; loading is
        // always false from here.
        LoadMoreFooter(hasMore = shown < list.size, loading = false, onMore = onShow)
    }
}

@Composable
fun EmptyItem(s: Strings, colors: AppColorPalette) {
    Text(s.reservationEmpty, Modifier.padding(top = 8.dp), color = colors.text2, style = AppTheme.type.body)
}

/** One day of the history: read-only, compact off desktop. */
@Composable
fun DayReservations(
    day: LocalDate,
    list: List<Reservation>,
    byId: Map<String, Station>,
    today: LocalDate,
    tz: TimeZone,
    desktop: Boolean,
) {
    DayGroupCard(day = day, list = list, byId = byId, today = today, tz = tz, onOpen = null, onStatus = null, compact = !desktop)
}

@Composable
fun EmptyHint(icon: ImageVector, title: String, text: String, modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    // The caller's modifier comes first, and full width and vertical padding are added after it.
    Column(
        modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(36.dp), tint = c.muted)
        Text(title, color = c.text, style = AppTheme.type.bodyStrong, textAlign = TextAlign.Center)
        Text(text, color = c.text2, style = AppTheme.type.caption, textAlign = TextAlign.Center)
    }
}

/** A load error; the "no_internet" code reads as its message. */
@Composable
fun ReportErrorBanner(text: String) {
    val s = localStrings.current
    val c = AppTheme.colors
    Text(
        if (text == "no_internet") s.reservationNeedInternet else text,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.over.tint(12))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = c.over,
        style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
    )
}

/** Horizontal strip of chips that keeps the selected one in view. */
@Composable
fun <T> ChipStrip(
    items: List<T>,
    selectedIndex: Int,
    desktop: Boolean,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    itemContent: @Composable (T) -> Unit,
) {
    val state = rememberLazyListState()
    // Keyed on selectedIndex, so it scrolls on first show and on each change of selection; a
    // negative index means no selection and is skipped.
    LaunchedEffect(selectedIndex) { if (selectedIndex >= 0) state.animateScrollToItem(selectedIndex) }
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        state = state,
        contentPadding = contentPadding,
        horizontalArrangement = Arrangement.spacedBy(if (desktop) 8.dp else 6.dp),
    ) {
        // The index is unused; each item is handed to itemContent as is.
        itemsIndexed(items) { _, item -> itemContent(item) }
    }
}

/** Without internet the list can't be refreshed; with [cachedAvailable] the last loaded list stays shown. */
@Composable
fun ReservationOfflineDialog(cachedAvailable: Boolean, onDismiss: () -> Unit) {
    val s = localStrings.current
    // The single OK action and an outside dismiss both call onDismiss.
    AppDialog(
        title = s.networkError,
        message = s.reservationNeedInternet,
        actions = listOf(DialogAction(label = s.ok, style = DialogActionStyle.PRIMARY, onClick = onDismiss)),
        onDismiss = onDismiss,
        icon = Icons.Filled.WifiOff,
    )
}

/** Reloads reservations from the server; spins while a load runs. */
@Composable
fun RefreshButton() {
    // Taken from Koin, so this button works on any screen without the reservations view model.
    val repo = koinInject<ReservationRepository>()
    // The repository's loading flow drives both the spinner and the disabled click below.
    val loading by repo.loading.collectAsState()
    val scope = rememberCoroutineScope()
    val c = AppTheme.colors
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(c.surface2)
            .clickable(enabled = !loading) { scope.launch { repo.refresh(force = true) } },
        contentAlignment = Alignment.Center,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = c.accent, strokeWidth = 2.dp)
        else Icon(Icons.Filled.Refresh, null, Modifier.size(20.dp), tint = c.text)
    }
}

/** Header button to the reservations list, with the number of upcoming ones. */
@Composable
fun ReservationsHeaderButton(onOpenReservations: () -> Unit) {
    val repo = koinInject<ReservationRepository>()
    val items by repo.items.collectAsState()
    val s = localStrings.current
    val c = AppTheme.colors
    // Counted on each recomposition against the ServerClock instant of that moment; nothing here
    // recounts on a timer, so the badge changes only when items change or the header recomposes.
    val upcoming = ReservationRules.upcomingCount(items, ServerClock.now())
    Row(
        Modifier.height(40.dp).clip(RoundedCornerShape(13.dp)).background(c.surface2)
            .clickable(onClick = onOpenReservations).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.EventAvailable, null, Modifier.size(18.dp), tint = c.accent)
        Text(s.reservationsTitle, color = c.text, style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold))
        // The count bubble is drawn only when at least one reservation is upcoming.
        if (upcoming > 0) {
            Text(
                "$upcoming",
                Modifier.clip(CircleShape).background(c.accent).padding(horizontal = 6.dp, vertical = 1.dp),
                color = c.onButton, style = AppTheme.type.microLabel.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}

/** The next reservation on a station tile: start time and guest; [inline] drops the frame. */
@Composable
fun ReservationBadge(reservation: Reservation, now: Instant, onDark: Boolean, inline: Boolean) {
    val c = AppTheme.colors
    val tz = remember { TimeZone.currentSystemDefault() }
    val fg = if (onDark) Color.White else c.accent
    // Starting within the hour, or already due, shows in the warning colour.
    val soon = reservation.startsAt - now < 1.hours
    // On dark tiles the warning colour is not used and the text stays white. On light tiles a
    // start 30 minutes away turns to approaching.
    val tone = if (soon && !onDark) c.approaching else fg
    Row(
        (if (inline) Modifier else Modifier.clip(RoundedCornerShape(100.dp)).background(tone.tint(16)).padding(horizontal = 8.dp, vertical = 3.dp)),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Schedule, null, Modifier.size(12.dp), tint = tone)
        Text(
            "${clockOf(reservation.startsAt, tz)} · ${reservation.customerName}",
            color = tone, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = AppTheme.type.microLabel.copy(fontWeight = FontWeight.Bold),
        )
    }
}
