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

private const val LIST_PAGE = 30
private val RowH = 46.dp
private val HeaderH = 30.dp

@Composable
fun ReservationsScreen(
    focusStationId: String? = null,
    onBack: () -> Unit,
    onOpenEdit: (ReservationEditRoute) -> Unit = {},
    vm: ReservationsViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)
    // The zone is captured once per composition, so a system time zone change is not picked up
    // until the screen leaves composition.
    val tz = remember { kotlinx.datetime.TimeZone.currentSystemDefault() }
    // The clock ticks every 30 000 ms, so "today" rolls over within half a minute of midnight and
    // every remember keyed on now or today recomputes at that pace.
    val now by rememberNow(30_000L)
    val today = now.toLocalDateTime(tz).date
    val desktop = remember { isDesktopUi() }
    // On mobile the graph is never shown: listMode is true regardless of state.listView, so the
    // view toggle only matters on desktop.
    val listMode = !desktop || state.listView // mobile = привычный список

    // Дни от сегодня до +maxDays включительно; пересчёт при смене даты или maxDays.
    val maxDays = state.maxDays
    // The range is inclusive, so maxDays = 7 gives 8 chips, today through today + 7; maxDays = 0
    // leaves only today.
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

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg),
    ) {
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
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(colors.text)
                        .clickable { onOpenEdit(ReservationEditRoute(initialStationId = focusStationId)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Add, contentDescription = s.reservationNew,
                        tint = colors.onButton, modifier = Modifier.size(22.dp))
                }
            }
        }

        // Полоса дней — только в графике. Список дату не берёт.
        if (!listMode) {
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
                FilterChip(
                    label = label,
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
            // The list gets the full items, not dayItems, because it ignores the selected day;
            // station names are shown there only on mobile, where the graph is absent.
            if (listMode) {
                AllReservationsList(
                    items, stations, today, tz, state.loadError, showStation = !desktop,
                    onOpenEdit = onOpenEdit,
                    onSetStatus = { id, st -> vm.onEvent(ReservationsEvent.SetStatus(id, st)) },
                )
            } else {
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
                        DayGrid(
                            stations = state.stations,
                            items = dayItems,
                            day = state.day,
                            today = today,
                            now = now,
                            tz = tz,
                            focusedStationId = focusStationId,
                            compact = desktop,
                            onSlotClick = { id ->
                                onOpenEdit(ReservationEditRoute(existingId = id))
                            },
                        )
                    }

                    if (dayItems.isEmpty()) {
                        Text(s.reservationEmpty, color = colors.text2, style = AppTheme.type.body,
                            modifier = Modifier.padding(top = 8.dp))
                    } else {
                        // The header count is dayItems.size, which is every reservation on the
                        // day, unlike the chip counter that counts only open ones.
                        Text(s.reservationCount(dayItems.size).uppercase(),
                            color = colors.muted, style = AppTheme.type.microLabel)
                        dayItems.forEach { reservation ->
                            // Кнопки смены статуса строит arrivedActionsFor.
                            val actions = arrivedActionsFor(reservation, today, tz) { st ->
                                vm.onEvent(ReservationsEvent.SetStatus(reservation.id, st))
                            }
                            ReservationRow(
                                reservation = reservation,
                                tz = tz,
                                stationName = names[reservation.stationId],
                                onClick = {
                                    onOpenEdit(ReservationEditRoute(existingId = reservation.id))
                                },
                                actions = actions,
                            )
                        }
                    }
                    // Bottom gap so the last row is not flush against the edge of the scroll area.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // Уведомление об офлайн-режиме.
    if (state.offlineNotice) {
        ReservationOfflineDialog(
            cachedAvailable = state.items.isNotEmpty(),
            onDismiss = { vm.onEvent(ReservationsEvent.DismissOfflineNotice) },
        )
    }
}
