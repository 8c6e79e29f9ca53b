/*
 * Shows one notifications list that joins two sources: stations that are over or near their limit
 * right now, taken from StationsViewModel state, and stored notifications observed from
 * NotificationLocalDataSource and grouped by local day. A nullable source filter, set by the chip
 * row, controls both parts. SERVER hides the live section, and any non-null choice keeps only
 * stored items of that source. On entering composition the screen calls markAllRead once. Every
 * row goes through NotifRow, and small helpers pick each kind's icon and accent, format the time
 * and label the days.
 */
package uz.clubtime.presentation.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.i18n.Strings
import kotlinx.datetime.LocalDate
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.minus
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.PowerSettingsNew
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.domain.model.NotificationKind
import uz.clubtime.domain.model.NotificationSource
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.tint
import uz.clubtime.presentation.feature.stations.StationsViewModel
import uz.clubtime.presentation.feature.stations.effectiveState

/**
 * Notifications screen: live station alerts plus stored notifications from
 * [NotificationLocalDataSource], grouped by day and filterable by source.
 */
@Composable
fun NotificationsScreen(
    onOpenFokus: (String) -> Unit,
    onBack: () -> Unit,
    vm: StationsViewModel = koinViewModel(),
    store: NotificationLocalDataSource = koinInject(),
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val state by vm.state.collectAsState()
    // The flow starts from an empty list until it emits, so the empty state can flash briefly on
    // open.
    val all by store.observe().collectAsState(emptyList())
    // Null means all sources. The value lives in remember, so it survives recomposition but not
    // recreation of the screen.
    var source by remember { mutableStateOf<NotificationSource?>(null) }
    val tz = remember { TimeZone.currentSystemDefault() }
    // Read on every recomposition and not remembered, so live states and bills reflect the moment
    // of the latest recomposition and do not tick on their own.
    val now = Clock.System.now()
    val computeBill = remember { ComputeBillUseCase() }
    // The Unit key runs this once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { store.markAllRead() }

    // Only OVER and APPROACHING stations count as live alerts. Any other effective state is
    // dropped.
    val live = state.stations.filter {
        with(effectiveState(it, now)) {
            this == SessionState.OVER || this == SessionState.APPROACHING
        }
    }
    val filtered = if (source == null) all else all.filter { it.source == source }
    // Remember keys compare with equals, and List equality is structural, so the grouping is
    // recomputed only when the filtered contents change. groupBy keeps first-seen day order and
    // the store's order inside each day. For example, items at 23:30 and 00:10 local time land
    // under two different headers.
    val byDay = remember(filtered) {
        filtered.groupBy { it.ts.toLocalDateTime(tz).date }.toList()
    }

    Column(Modifier.fillMaxSize().background(colors.bg)) {
        FullScreenHeader(s.notificationsTitle, onBack)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = Dimens.screenHPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The "all" chip is selected exactly when source is null. Each chip only rewrites
            // source, and the lists below recompute from it.
            SourceChip(s.all, source == null) { source = null }
            SourceChip(s.notifSourceApp, source == NotificationSource.APP) {
                source = NotificationSource.APP
            }
            SourceChip(s.notifSourceServer, source == NotificationSource.SERVER) {
                source = NotificationSource.SERVER
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = Dimens.screenHPadding, top = 12.dp, end = Dimens.screenHPadding, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapS),
        ) {
            // Live alerts appear for the all and APP filters and are hidden under SERVER.
            val showLive = source != NotificationSource.SERVER
            if (live.isNotEmpty() && showLive) {
                // Keys must be unique within the LazyColumn, and the "live-" prefix keeps live
                // rows apart from headers and the empty item. Stored rows use their raw ids, so
                // those ids must be unique across all days.
                item(key = "live-h") { SectionLabel(s.notifLiveAlerts) }
                items(live.size, key = { "live-${live[it].id}" }) { i ->
                    NotifRow(
                        icon = { BoltIcon(colors.approaching, Modifier.size(18.dp)) },
                        accent = colors.approaching,
                        title = live[i].name,
                        body = when (effectiveState(live[i], now)) {
                            // This uses the same now as the filter above, so a row that is not
                            // OVER here is APPROACHING.
                            SessionState.OVER -> s.notifOverLine(live[i].name)
                            else -> s.notifLimitApproaching(live[i].name)
                        },
                        time = live[i].session?.let {
                            // String.replace removes every occurrence of " UZS" from the label
                            // before the formatted total is appended. A station without a session
                            // gets a null time, and no time text is drawn.
                            s.currentBill.replace(
                                " UZS", "",
                            ) + " " +
                                formatMoney(computeBill(live[i], it, now).total)
                        },
                        unread = false,
                        onClick = { onOpenFokus(live[i].id) },
                    )
                }
            }
            // The empty state needs no stored items after filtering, and also no visible live
            // alerts. With SERVER selected, zero server items and two live stations, it still
            // shows, because the live rows are hidden.
            if (byDay.isEmpty() && (live.isEmpty() || !showLive)) {
                item(key = "empty") {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 60.dp).padding(horizontal = Dimens.screenHPadding),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(
                            Icons.Filled.Notifications, null, Modifier.size(40.dp),
                            colors.hairline2,
                        )
                        Text(
                            s.noNotifications, color = colors.text,
                            style = AppTheme.type.headline,
                        )
                    }
                }
            }
            // The header key uses the LocalDate text, which gives one distinct key per calendar
            // day.
            byDay.forEach { (day, list) ->
                item(key = "d-$day") { SectionLabel(dayHeaderFormat(day, s)) }
                // A stored notification without stationId is still clickable, but tapping it does
                // nothing.
                items(list.size, key = { list[it].id }) { i ->
                    val n = list[i]
                    NotifRow(
                        icon = {
                            Icon(
                                n.kind.icon, null, Modifier.size(18.dp),
                                n.kind.accent(colors),
                            )
                        },
                        accent = n.kind.accent(colors),
                        title = n.title,
                        body = n.body,
                        time = fmtClock(n.ts, tz),
                        unread = !n.isRead,
                        onClick = { n.stationId?.let(onOpenFokus) },
                    )
                }
            }
        }
    }
}

@Composable
private fun SourceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // A 99dp radius exceeds half the chip height, so the corners clamp into a pill shape.
    val shape = RoundedCornerShape(99.dp)
    Box(
        Modifier.clip(shape)
            .background(if (selected) colors.text else colors.surface)
            .border(1.dp, if (selected) colors.text else colors.hairline1, shape)
            .clickable(onClick = onClick).padding(horizontal = 13.dp, vertical = 8.dp),
    ) {
        Text(
            label,
            color = if (selected) colors.onButton else colors.text2,
            style = AppTheme.type.caption.copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold),
        )
    }
}

/**
 * Shared outside this file. The label is uppercased and drawn in the muted colour as a list
 * section header.
 */
@Composable
internal fun SectionLabel(text: String) = Text(
    text.uppercase(),
    modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    color = AppTheme.colors.muted,
    style = AppTheme.type.microLabel.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp),
)

@Composable
private fun NotifRow(
    icon: @Composable () -> Unit, accent: Color,
    title: String, body: String, time: String?, unread: Boolean, onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(Dimens.cardRadius)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(colors.surface)
            .border(1.dp, colors.hairline1, shape).clickable(onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon sits on a circle filled with a tint of the row's accent. The icon slot lets
        // live rows and stored rows supply different icons.
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(accent.tint(16)),
            contentAlignment = Alignment.Center,
        ) { icon() }
        // weight(1f) takes all remaining width, so the time and chevron column stays pinned to the
        // right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The title is limited to one line, and its weight pushes the unread dot to the
                // end of the title row.
                Text(
                    title, color = colors.text, style = AppTheme.type.bodyStrong,
                    maxLines = 1, modifier = Modifier.weight(1f),
                )
                if (unread) Box(
                    Modifier.size(7.dp).clip(CircleShape).background(colors.accent),
                )
            }
            Text(body, color = colors.text2, style = AppTheme.type.caption)
        }
        Column(horizontalAlignment = Alignment.End) {
            // With a null time only the chevron is drawn.
            time?.let { Text(it, color = colors.muted, style = AppTheme.type.mono.copy(fontSize = 11.sp)) }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), colors.muted)
        }
    }
}

/**
 * This when has no else branch, so a new NotificationKind must be added here before it compiles.
 * Approaching and long-session share one colour, and over and auto-stop share another.
 */
internal fun NotificationKind.accent(colors: AppColorPalette) = when (this) {
    NotificationKind.LIMIT_APPROACHING -> colors.approaching
    NotificationKind.LIMIT_OVER -> colors.over
    NotificationKind.LONG_SESSION -> colors.approaching
    NotificationKind.AUTO_STOP -> colors.over
    NotificationKind.INFO -> colors.accent
}

/**
 * Uses the caller's zone so times match the day grouping.
 */
internal fun fmtClock(t: Instant, tz: TimeZone): String {
    val lt: LocalDateTime = t.toLocalDateTime(tz)
    // Zero-padded 24-hour time, for example 9:05 becomes "09:05".
    return lt.hour.toString().padStart(2, '0') + ":" + lt.minute.toString().padStart(2, '0')
}

/** Lightning mark of a live limit alert. */
@Composable
internal fun BoltIcon(color: Color, modifier: Modifier = Modifier) =
    Icon(Icons.Filled.Bolt, null, modifier, color)

/** Day header: "today", "yesterday", else the day and month. */
internal fun dayHeaderFormat(day: LocalDate, s: Strings): String {
    // Reads the clock and the system zone again on each call, independent of the screen's
    // remembered tz.
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    return when (day) {
        today -> s.todayWord
        // Subtracting a DatePeriod steps across month and year ends, so on 1 March the previous
        // day resolves to the last day of February.
        today.minus(DatePeriod(days = 1)) -> s.yesterday
        else -> s.dayMonth(day.dayOfMonth, day.monthNumber)
    }
}

/** Icon of a stored notification, by its kind. */
internal val NotificationKind.icon: ImageVector
    get() = when (this) {
        // LIMIT_APPROACHING uses the same Bolt glyph that BoltIcon draws for live alerts.
        NotificationKind.LIMIT_APPROACHING -> Icons.Filled.Bolt
        NotificationKind.LIMIT_OVER -> Icons.Filled.Warning
        NotificationKind.LONG_SESSION -> Icons.Filled.Schedule
        NotificationKind.AUTO_STOP -> Icons.Filled.PowerSettingsNew
        NotificationKind.INFO -> Icons.Filled.Info
    }
