/*
 * Renders the reservations screen: a header with a new-reservation button, then either a flat list
 * of open reservations grouped by day and paged, or, on desktop with list view switched off, a
 * strip of day chips above a 24-hour timeline grid per station and rows for the chosen day. State
 * comes from the view model's state flow, and user actions go back to it as ReservationsEvent
 * values through vm.onEvent. Navigation leaves through onOpenReservation with a
 * ReservationEditRoute. A ticking "now" value recomposes the screen often, so derived values are
 * remembered against their real inputs. A Refresh event is sent once on entry and again on each
 * pull-to-refresh.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.rememberNow
import uz.clubtime.domain.usecase.ReservationRules
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.AppPullRefreshBox
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.components.SegmentedToggle
import uz.clubtime.presentation.components.isDesktopUi
import uz.clubtime.presentation.navigation.ReservationEditRoute
import androidx.compose.ui.text.font.FontWeight
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.datetime.format
import uz.clubtime.domain.model.Station
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.datetime.Instant
import kotlinx.datetime.atStartOfDayIn
import uz.clubtime.presentation.components.tint
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableState
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette

private const val LIST_PAGE = 30

/**
 * preferredStationId is passed to the new-reservation route and highlights that station's row in
 * the grid. The view model is supplied by Koin unless the caller passes one.
 */
@Composable
fun ReservationsScreen(
    preferredStationId: String? = null,
    onBack: () -> Unit,
    onOpenReservation: (ReservationEditRoute) -> Unit = {},
    vm: ReservationsViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // Each new state emission recomposes the whole screen, so everything below is recomputed from
    // the latest snapshot.
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)
    // The zone is looked up once and kept for the life of this composition, so all date maths on
    // the screen use the same zone.
    val tz = remember { kotlinx.datetime.TimeZone.currentSystemDefault() }
    val now by rememberNow(30_000L)
    // today is derived from now in the remembered zone, so crossing local midnight changes it and
    // rebuilds the days list below.
    val today = now.toLocalDateTime(tz).date
    // The platform check runs once. Its result decides both the layout size and whether the graph
    // mode is offered at all.
    val desktop = remember { isDesktopUi() }
    val listMode = !desktop || state.listView // mobile = привычный список

    // Дни от сегодня до +maxDays включительно; пересчёт при смене даты или maxDays.
    val maxDays = state.maxDays
    // For example, maxDays = 6 gives seven dates, from today to today + 6. A negative maxDays
    // gives an empty range and no chips.
    val days = remember(today, maxDays) { (0..maxDays).map { today.plus(DatePeriod(days = it)) } }
    val items = state.items
    val day = state.day
    // Пересчёт только при смене items/day, а не на каждом рекомпозе (тиках «сейчас»).
    val dayItems = remember(items, day) { ReservationRules.forDay(items, day, tz) }

    // Сколько броней впереди — цифра в подзаголовке шапки.
    val upcoming = remember(items, now) { ReservationRules.upcomingCount(items, now) }
    val stations = state.stations
    // Мемоизировано: без этого мапа строилась заново при каждом рекомпозе (а их от тиков «сейчас»).
    val names = remember(stations) { stations.associate { it.id to it.name } }

    // Тянем свежий список при входе на экран.
    LaunchedEffect(Unit) { vm.onEvent(ReservationsEvent.Refresh) }

    // The header and the optional chip strip take their natural height. The pull-to-refresh box
    // gets weight 1f and fills the rest.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg),
    ) {
        // The subtitle uses the upcoming count computed above, so it follows both data changes and
        // the clock.
        FullScreenHeader(
            title = s.reservationsTitle,
            onBack = onBack,
            subtitle = s.reservationUpcoming(upcoming),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Список | Граф — переключатель в шапке, только на десктопе.
                if (desktop) {
                    SegmentedToggle(
                        options = listOf(true, false),
                        selected = state.listView,
                        label = { if (it) s.reservationViewList else s.reservationViewGraph },
                        onSelect = { vm.onEvent(ReservationsEvent.SetListView(it)) },
                    )
                    RefreshButton()
                }
                // The route carries only stationId and no reservationId, so the edit screen
                // receives no existing reservation to open.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(colors.text)
                        .clickable { onOpenReservation(ReservationEditRoute(stationId = preferredStationId)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Add, contentDescription = s.reservationNew,
                        tint = colors.onButton, modifier = Modifier.size(22.dp))
                }
            }
        }

        // Полоса дней — только в графике. Список дату не берёт.
        if (!listMode) {
            // indexOf gives -1 when state.day is not among the generated dates, for example after
            // today moves past it.
            ChipStrip(
                items = days,
                selectedIndex = days.indexOf(day),
                desktop = desktop,
                contentPadding = PaddingValues(horizontal = Dimens.screenHPadding),
                modifier = Modifier.padding(vertical = 8.dp),
            ) { d ->
                val count = state.items.count { it.startsAt.toLocalDateTime(tz).date == d && it.status.isOpen }
                val base = dayLabelOf(d, today, s)
                // Счётчик рядом с датой: сколько открытых броней на этот день.
                val label = if (count > 0) "$base · $count" else base
                // Selection compares against state.day directly, so the highlight follows the view
                // model and not the tap alone.
                FilterChip(
                    text = label,
                    selected = d == state.day,
                    onClick = { vm.onEvent(ReservationsEvent.SelectDay(d)) },
                    activeColor = colors.accent,
                )
            }
        }

        // Контент под pull-to-refresh.
        AppPullRefreshBox(
            refreshing = state.loading,
            onRefresh = { vm.onEvent(ReservationsEvent.Refresh) },
            modifier = Modifier.weight(1f),
        ) {
            // List mode gets the full item list, not dayItems, because it groups by day itself and
            // ignores the selected day.
            if (listMode) {
                AllReservationsList(
                    items, stations, today, tz, state.loadError, compact = !desktop,
                    onOpenEdit = onOpenReservation,
                    onStatus = { id, st -> vm.onEvent(ReservationsEvent.SetStatus(id, st)) },
                )
            } else {
                // This column scrolls vertically, while DayGrid scrolls its timeline horizontally
                // inside it.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Dimens.screenHPadding, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Ошибку загрузки показываем явно.
                    state.loadError?.let { LoadErrorText(it) }
                    // График по станциям — только если станции есть.
                    if (state.stations.isNotEmpty()) {
                        // The grid gets only the reservations for the selected day, from
                        // ReservationRules.forDay. Tapping a block opens the editor with the
                        // reservation id alone.
                        DayGrid(
                            stations = state.stations,
                            items = dayItems,
                            day = state.day,
                            today = today,
                            now = now,
                            tz = tz,
                            focusStationId = preferredStationId,
                            desktop = desktop,
                            onBlockTap = { id ->
                                onOpenReservation(ReservationEditRoute(reservationId = id))
                            },
                        )
                    }

                    // The empty text shows whether or not a load error was printed above it.
                    if (dayItems.isEmpty()) {
                        Text(s.reservationEmpty, color = colors.text2, style = AppTheme.type.body,
                            modifier = Modifier.padding(top = 8.dp))
                    } else {
                        Text(s.reservationCount(dayItems.size).uppercase(),
                            color = colors.muted, style = AppTheme.type.microLabel)
                        // actions is null for reservations that are not ACTIVE or that start after
                        // today, and then the row shows no status buttons.
                        dayItems.forEach { reservation ->
                            // Кнопки смены статуса строит arrivedActionsFor.
                            val actions = arrivedActionsFor(reservation, today, tz) { st ->
                                vm.onEvent(ReservationsEvent.SetStatus(reservation.id, st))
                            }
                            // stationName is null when the reservation's station id is not among
                            // the loaded stations.
                            ReservationRow(
                                r = reservation,
                                tz = tz,
                                stationName = names[reservation.stationId],
                                onClick = {
                                    onOpenReservation(ReservationEditRoute(reservationId = reservation.id))
                                },
                                actions = actions,
                            )
                        }
                    }
                    // The trailing spacer keeps the last row clear of the bottom edge while
                    // scrolling.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // Уведомление об офлайн-режиме.
    if (state.offlineNotice) {
        // cachedAvailable tells the dialog whether any reservations are already loaded to show
        // offline.
        ReservationOfflineDialog(
            cachedAvailable = state.items.isNotEmpty(),
            onDismiss = { vm.onEvent(ReservationsEvent.DismissOfflineNotice) },
        )
    }
}

// Shows a load error; the "no_internet" code is replaced by its localized message.
@Composable
private fun LoadErrorText(err: String) {
    val S = localStrings.current
    val text = if (err == "no_internet") S.reservationNeedInternet else err
    // The message uses the "over" colour and a bold caption so it stands apart from the list text.
    Text(
        text = text,
        style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
        color = AppTheme.colors.over,
    )
}

// Arrived / no-show actions are offered only for active reservations that start today or earlier.
private fun arrivedActionsFor(
    r: Reservation,
    today: LocalDate,
    tz: TimeZone,
    onStatus: (ReservationStatus) -> Unit,
): (@Composable () -> Unit)? {
    // Any status other than ACTIVE yields null, so arrived and no-show buttons never appear for
    // closed or already-marked reservations.
    if (r.status != ReservationStatus.ACTIVE) return null
    // Only the local start date in tz is compared. A reservation starting tomorrow at 00:30 gets
    // no buttons. One that started yesterday and is still ACTIVE keeps them.
    if (
        r.startsAt
            .toLocalDateTime(tz)
            .date > today
    ) {
        return null
    }
    // A composable lambda is returned rather than drawn here. The caller's row decides where to
    // place it, and each button maps to one target status through onStatus.
    return {
        ArrivedNoShowActions(
            onArrived = { onStatus(ReservationStatus.ARRIVED) },
            onNoShow = { onStatus(ReservationStatus.NO_SHOW) },
        )
    }
}

/**
 * Shows every open reservation across all dates, sorted by start and revealed one page at a time,
 * instead of only the selected day.
 */
@Composable
private fun AllReservationsList(
    items: List<Reservation>,
    stations: List<Station>,
    today: LocalDate,
    tz: TimeZone,
    loadError: String?,
    compact: Boolean,
    onOpenEdit: (ReservationEditRoute) -> Unit,
    onStatus: (String, ReservationStatus) -> Unit,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // Only reservations with an open status are kept, in ascending start order. The list is
    // recomputed only when the items list instance changes.
    val sorted = remember(items) { items.filter { it.status.isOpen }.sortedBy { it.startsAt } }
    // «Загрузить ещё» — показываем порциями по 30;
    // группировка по дням считается только по уже показанной порции.
    val shown = remember { mutableStateOf(RESERVATIONS_PAGE_SIZE) }
    // With 75 open reservations, visible holds 30, then 60, then 75. take stops at the list size,
    // so later pages never overrun it.
    val visible = remember(sorted, shown.value) { sorted.take(shown.value) }
    // groupBy keeps the order in which keys first appear. Because visible is sorted, each day's
    // list stays in start-time order.
    val byDay = remember(visible, tz) { visible.groupBy { it.startsAt.toLocalDateTime(tz).date } }
    // Station lookup by id is rebuilt only when the stations list changes, not on each
    // recomposition.
    val byId = remember(stations) { stations.associateBy { it.id } }
    val listState = rememberLazyListState()
    // AutoLoadMore receives whether more rows remain (shown < sorted.size) and a callback that
    // grows the page by RESERVATIONS_PAGE_SIZE.
    AutoLoadMore(listState, shown.value < sorted.size) {
        shown.value += RESERVATIONS_PAGE_SIZE
    }

    // Item spacing is 10dp on the compact mobile layout and 14dp on desktop.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = Dimens.screenHPadding, top = 6.dp, end = Dimens.screenHPadding, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
    ) {
        item {
            Text(s.reservations_title_active, fontFamily = Roboto, fontWeight = FontWeight.SemiBold, fontSize = 19.sp, color = colors.dark)
        }

        // Ошибка загрузки — отдельным блоком под заголовком.
        if (loadError != null) {
            // The banner sits right under the title whenever loadError is non-null, even when
            // reservations are also listed.
            item { ReportErrorBanner(loadError) }
        }

        if (byDay.isEmpty()) {
            // The empty hint is suppressed while an error is shown, so a failed load is not
            // presented as "no reservations".
            if (loadError == null) {
                item {
                    EmptyHint(Icons.Filled.CalendarMonth, s.reservations_empty_title, s.reservations_empty_text, modifier = Modifier.padding(top = 8.dp))
                }
            }
        } else {
            // Один день: заголовок с датой и карточки броней.
            fun LazyListScope.dayItem(day: LocalDate, list: List<Reservation>) {
                // Each day adds one header item, with no key, followed by one card item per
                // reservation, keyed by reservation id.
                item {
                    Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = day.format(DateFormat.dateShort(s)),
                            fontFamily = Roboto,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 13.sp,
                            color = colors.grayMid,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The weighted box fills the rest of the row after the date text, drawing
                        // a 1dp divider line.
                        Box(Modifier.weight(1f).height(1.dp).background(colors.grayLight1))
                    }
                }
                // Keys are reservation ids and must be unique across the whole LazyColumn. Compose
                // rejects duplicate keys.
                items(list, key = { it.id }) { res ->
                    ReservationCard(
                        res = res,
                        stationName = byId[res.stationId]?.name,
                        today = today,
                        tz = tz,
                        onOpen = { onOpenEdit(ReservationEditRoute(stationId = res.stationId, reservationId = res.id)) },
                        onStatusChange = { newStatus -> onStatus(res.id, newStatus) },
                    )
                }
            }
            // Сначала сегодня, дальше остальные дни по возрастанию.
            if (byDay.containsKey(today)) dayItem(today, byDay[today]!!)
            // With keys {yesterday, today, tomorrow}, the order becomes today, yesterday,
            // tomorrow: earlier days still open follow today rather than precede it. byDay[d]!! is
            // reached only with keys taken from byDay itself.
            val future = byDay.keys.sorted()
            future.filter { it != today }.forEach { d -> dayItem(d, byDay[d]!!) }
        }

        // The manual "load more" row appears only while rows remain, and it grows the page exactly
        // as the auto-load callback does.
        if (shown.value < sorted.size) {
            item {
                Text(
                    text = s.load_more,
                    fontFamily = Roboto,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                    color = colors.brandBlue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp)
                        .clickable { shown.value += RESERVATIONS_PAGE_SIZE },
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Размер порции для постраничной подгрузки списка броней. */
internal const val RESERVATIONS_PAGE_SIZE = 30

/**
 * RowH is shared by the name column and the timeline rows so each station's name lines up with its
 * timeline band.
 */
private val RowH = 48.dp
/**
 * HeaderH is shared by the name-column corner and the hour header for the same alignment.
 */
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
    // The name column is fixed and does not scroll, so station names stay visible while the
    // timeline moves.
    val nameW = if (desktop) 120.dp else 84.dp
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // On desktop the 24 hours share the width left after the name column: a maxWidth of 1080dp
        // minus 120dp gives 40dp per hour and no real scrolling. On mobile each hour is a fixed
        // 48dp, so the day is 1152dp wide and scrolls.
        val hourW = if (desktop) (maxWidth - nameW) / 24f else 48.dp
        // Skip hour labels when the scaled width gets too tight to read.
        val labelEvery = if (hourW < 34.dp) 2 else 1
        val density = LocalDensity.current
        // The pixel width of an hour drives both the Canvas drawing and the scroll offset, which
        // work in pixels rather than dp.
        val hourPx = with(density) { hourW.toPx() }
        val hs = rememberScrollState()
        // dayStart is the instant of local midnight in tz, and all block positions are measured in
        // minutes from it.
        val dayStart = day.atStartOfDayIn(tz)
        // For today the minutes since midnight are clamped to 0..1440, so 14:30 gives 870. Any
        // other day gets -1, which turns off the shade, the now-line and the clock pill.
        val nowMin = if (day == today) (now - dayStart).inWholeMinutes.toInt().coerceIn(0, 24 * 60) else -1
        // Only re-centre when the day or width changes, not on every `now` tick.
        LaunchedEffect(day, hourPx) {
            // The scroll centres the now-line: nowMin 870, hourPx 100 and a 600px viewport give
            // 1450 - 300 = 1150, and values below 0 become 0. Because nowMin is not a key, the
            // value captured when the effect starts is used.
            if (nowMin >= 0) hs.scrollTo((nowMin / 60f * hourPx - hs.viewportSize / 2f).coerceAtLeast(0f).toInt())
        }
        // Id of the hovered station row, shared by the name column and the timeline.
        var hoverId by remember { mutableStateOf<String?>(null) }
        // Priority is focus station first, then the hovered row, then zebra striping on odd rows.
        // Both columns call this so a row's background matches across them.
        fun rowBg(index: Int, id: String): Color = when {
            id == focusStationId -> colors.accent.tint(10)
            id == hoverId -> colors.accent.tint(6)
            index % 2 == 1 -> colors.text.copy(alpha = 0.025f)
            else -> Color.Transparent
        }
        val shape = RoundedCornerShape(Dimens.cardRadius)
        // The grid and legend sit in one card, clipped to the card radius with a hairline border.
        Column(
            Modifier.fillMaxWidth().clip(shape).background(colors.surface)
                .border(1.dp, colors.hairline1, shape),
        ) {
            // Only the second child of this row scrolls horizontally. The name column stays fixed
            // beside it.
            Row(Modifier.fillMaxWidth()) {
                // ---- Fixed station-name column (header corner + rows) ----
                Column(Modifier.width(nameW)) {
                    // The corner cell shows the day label, in the accent colour when the grid
                    // shows today.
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
                    // Names are emitted in the same station order and at the same RowH height as
                    // the timeline rows, so the two columns line up row for row.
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
                        // Twenty-four equal cells of hourW each make up the header width, hourW *
                        // 24.
                        Row(Modifier.fillMaxSize()) {
                            repeat(24) { h ->
                                Box(
                                    Modifier.width(hourW).fillMaxHeight(),
                                    contentAlignment = Alignment.BottomStart,
                                ) {
                                    // Cells skipped by labelEvery stay empty but keep their width,
                                    // so the labels remain at their true hour positions.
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
                        // The 40dp pill is shifted left by 20dp so it is centred on the now-line.
                        // At nowMin 870 and hourW 48dp, its left edge sits at 696 - 20 = 676dp.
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
                        // Each station row has its own interaction source, remembered by its
                        // position within this loop.
                        val interaction = remember { MutableInteractionSource() }
                        val hovered by interaction.collectIsHoveredAsState()
                        // On hover the row claims hoverId. On leave it clears hoverId only if it
                        // still owns it, so moving onto another row is not undone by the old row's
                        // late clear.
                        LaunchedEffect(hovered) { if (hovered) hoverId = st.id else if (hoverId == st.id) hoverId = null }
                        Box(
                            Modifier.width(hourW * 24f).height(RowH)
                                .background(rowBg(idx, st.id))
                                .hoverable(interaction),
                        ) {
                            // Drawing order is the elapsed-time shade, hour and half-hour grid
                            // lines, the bottom separator, and finally the now-line on top.
                            Canvas(Modifier.fillMaxSize()) {
                                // The shade is skipped when nowMin is 0 or -1, since there is no
                                // elapsed part of the day to cover.
                                if (nowMin > 0) drawRect(colors.text.copy(alpha = 0.04f), size = Size(nowMin / 60f * hourPx, size.height))
                                // The range 0..24 is inclusive, giving 25 hour lines including the
                                // right edge. Only the first 24 get a half-hour guide.
                                for (h in 0..24) {
                                    val x = h * hourPx
                                    drawLine(colors.hairline1, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
                                    if (h < 24) {   // faint half-hour guide
                                        val hx = x + hourPx / 2f
                                        drawLine(colors.hairline1.copy(alpha = colors.hairline1.alpha * 0.45f), Offset(hx, 0f), Offset(hx, size.height), strokeWidth = 1f)
                                    }
                                }
                                // The separator is drawn one pixel above the bottom so the row's
                                // clipping does not cut it off.
                                drawLine(colors.hairline1, Offset(0f, size.height - 1f), Offset(size.width, size.height - 1f), strokeWidth = 1f)
                                // The 2px now-line uses the "over" colour, the same as the clock
                                // pill and the legend entry.
                                if (nowMin >= 0) drawLine(colors.over, Offset(nowMin / 60f * hourPx, 0f), Offset(nowMin / 60f * hourPx, size.height), strokeWidth = 2f)
                            }
                            rows.forEach { r ->
                                val sMin = (r.startsAt - dayStart).inWholeMinutes.toInt().coerceIn(0, 24 * 60)
                                val eMin = if (r.isOpenEnded) 24 * 60 else (r.endsAt - dayStart).inWholeMinutes.toInt().coerceIn(0, 24 * 60)
                                // Blocks with no visible length are skipped, for example when both
                                // ends clamp to the same edge.
                                if (eMin <= sMin) return@forEach
                                // With sMin 600, eMin 690 and hourW 48dp, the block starts at
                                // 480dp and is 72dp wide.
                                val left = hourW * (sMin / 60f)
                                val wd = hourW * ((eMin - sMin) / 60f)
                                val c = r.status.color(colors)
                                // Only blocks at least 110dp wide get the time range. Narrower
                                // ones show the name, with a VIP suffix when open-ended.
                                val wide = wd >= 110.dp
                                // The block is inset 1dp on each side and 4dp top and bottom (RowH
                                // - 8dp, centred), so neighbouring blocks and grid lines stay
                                // visible.
                                Row(
                                    Modifier.offset(x = left + 1.dp).width(wd - 2.dp).height(RowH - 8.dp)
                                        .align(Alignment.CenterStart)
                                        .clip(RoundedCornerShape(8.dp)).background(c.tint(22)).clickable { onBlockTap(r.id) },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The 3dp strip on the left uses the full status colour, while
                                    // the body uses a light tint of it.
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
                // The legend covers only the active and arrived colours, plus the now marker when
                // the grid shows today.
                LegendDot(colors.accent, s.reservationStatusActive)
                LegendDot(colors.free, s.reservationStatusArrived)
                if (day == today) LegendDot(colors.over, s.reservationLegendNow)
            }
        }
    }
}

/**
 * Draws an 8dp filled circle in the given colour beside a label in the secondary text colour.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(label, style = AppTheme.type.microLabel, color = AppTheme.colors.text2)
    }
}

// List content: optional error, empty hint, one item per day, then the "more" row.
private fun LazyListScope.allReservationsContent(
    s: Strings,
    sorted: List<Reservation>,
    byDay: Map<LocalDate, List<Reservation>>,
    loadError: String?,
    compact: Boolean,
    colors: AppColorPalette,
    byId: Map<String, Station>,
    today: LocalDate,
    tz: TimeZone,
    onOpenEdit: (ReservationEditRoute) -> Unit,
    onStatus: (String, ReservationStatus) -> Unit,
    shown: MutableState<Int>,
) {
    // The fixed string keys "err", "empty" and "more" keep these items stable while the day items
    // change.
    if (loadError != null) {
        item(key = "err") { LoadErrorText(loadError) }
    }
    // The empty item depends on sorted being empty, independent of whether an error item was added
    // above.
    if (sorted.isEmpty()) {
        item(key = "empty") { EmptyItem(s, colors) }
    }
    // Unlike AllReservationsList, each day becomes a single keyed item holding a DayGroupCard,
    // with opening done by reservation id only.
    byDay.forEach { (day, items) ->
        item(key = "d-$day") {
            DayGroupCard(
                day = day,
                list = items,
                byId = byId,
                today = today,
                tz = tz,
                onOpen = { onOpenEdit(ReservationEditRoute(reservationId = it.id)) },
                onStatus = onStatus,
                compact = compact,
            )
        }
    }
    // The "more" item is always emitted. MoreItem gets the full sorted list and the current page
    // count, and onShow grows the page by RESERVATIONS_PAGE_SIZE.
    item(key = "more") { MoreItem(sorted, shown.value, onShow = { shown.value += RESERVATIONS_PAGE_SIZE }) }
}
