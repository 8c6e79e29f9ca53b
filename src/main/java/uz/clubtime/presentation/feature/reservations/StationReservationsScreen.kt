/*
 * Shows the open bookings of one station as a paged list grouped by day, inside a pull-to-refresh
 * box, with a header button that opens the editor already set to this station. Data comes from the
 * shared ReservationsViewModel state: its items are filtered to this station and to open statuses,
 * sorted by start time, cut to the current page size, then grouped by local date. The page size is
 * a local counter that grows by STATION_PAGE, either through AutoLoadMore as the list scrolls or
 * through the trailing MoreItem. A refresh is requested on entry, and state flags from the same
 * view model drive the cancel-confirmation and offline dialogs.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.rememberNow
import uz.clubtime.presentation.components.AppPullRefreshBox
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.isDesktopUi
import uz.clubtime.presentation.navigation.ReservationEditRoute

/**
 * Step by which the visible count grows: the first render shows up to 30 bookings, the next step
 * up to 60, and so on.
 */
private const val STATION_PAGE = 30

/**
 * Active bookings of a single station; new bookings created here are pinned
 * to this station.
 */
@Composable
fun StationReservationsScreen(
    stationId: String,
    onBack: () -> Unit,
    onOpenEdit: (ReservationEditRoute) -> Unit,
    vm: ReservationsViewModel = koinViewModel(),
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)

    val tz = remember { TimeZone.currentSystemDefault() }
    val now by rememberNow(30_000L)
    // Today's date is taken from the ticking `now` in the system time zone, so day headers can
    // compare each group's date with the local calendar day.
    val today = now.toLocalDateTime(tz).date
    val isDesktop = remember { isDesktopUi() }
    // The station may not be in the loaded station list, and then the header falls back to the
    // generic station label.
    val station = state.stations.firstOrNull { it.id == stationId }
    val stationName = station?.name ?: s.reservationStation

    // Keyed on the items and stationId, so filtering and sorting rerun only when either of them
    // changes; closed statuses are dropped here.
    val stationActive = remember(state.items, stationId) {
        state.items.filter { it.stationId == stationId && it.status.isOpen }
            .sortedBy { it.startsAt }
    }
    // Render long stations in pages instead of composing every booking at once.
    var shown by remember { mutableStateOf(STATION_PAGE) }
    // take never goes past the list end: with 75 active bookings and shown = 90, all 75 are
    // returned.
    val page = remember(stationActive, shown) { stationActive.take(shown) }
    // groupBy keeps keys in first-seen order, and the page is sorted by startsAt, so day groups
    // come out in ascending date order.
    val grouped = remember(page) {
        page.groupBy { it.startsAt.toLocalDateTime(tz).date }
    }
    val listState = rememberLazyListState()
    // Loading more is enabled only while some bookings are still hidden; once shown reaches
    // stationActive.size, the counter stops growing.
    AutoLoadMore(listState, enabled = shown < stationActive.size) {
        shown += STATION_PAGE
    }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.onEvent(ReservationsEvent.Refresh) }

    Column(Modifier.fillMaxSize().background(colors.bg)) {
        FullScreenHeader(
            title = stationName,
            onBack = onBack,
            subtitle = s.reservationsTitle + " · " + s.reservationCount(stationActive.size),
            trailing = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Desktop layouts get an explicit refresh control next to the pull gesture.
                    if (isDesktop) {
                        RefreshButton()
                    }
                    // The route carries only the stationId, so a booking created from here starts
                    // pinned to this station.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(colors.text)
                            .clickable { onOpenEdit(ReservationEditRoute(stationId = stationId)) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Add, s.reservationNew, Modifier.size(22.dp), tint = colors.onButton)
                    }
                }
            },
        )

        // weight(1f) gives the list all the height left below the header.
        AppPullRefreshBox(refreshing = state.loading, onRefresh = { vm.onEvent(ReservationsEvent.Refresh) }, modifier = Modifier.weight(1f)) {
            // The empty check uses the full filtered list, not the current page.
            if (stationActive.isEmpty()) {
                Text(
                    s.reservationEmptyStation,
                    Modifier.padding(Dimens.screenHPadding),
                    color = colors.text2,
                    style = AppTheme.type.body,
                )
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = Dimens.screenHPadding,
                        end = Dimens.screenHPadding,
                        bottom = 24.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Header keys carry a "d-" prefix so they stay distinct from reservation ids,
                    // because LazyColumn keys must be unique across all items.
                    grouped.forEach { (date, items) ->
                        item(key = "d-$date") { DayHeader(date, today, s, colors) }
                        items(items, key = { it.id }) { r ->
                            ReservationItem(
                                reservation = r,
                                tz = tz,
                                onOpenEdit = onOpenEdit,
                                vm = vm,
                                colors = colors,
                                s = s,
                            )
                        }
                    }
                    // MoreItem gets the full list and the shown count, and its onShow grows the
                    // page by the same step as auto-loading.
                    item(key = "more") {
                        MoreItem(stationActive, shown, inSection = false, onShow = { shown += STATION_PAGE })
                    }
                }
            }
        }
    }

    // The booking awaiting cancellation is held in the view model, so the dialog only sends
    // confirm or dismiss events and passes no id.
    if (state.confirmCancelId != null) {
        ConfirmDialog(
            title = s.reservationCancelTitle,
            body = s.reservationCancelBody,
            confirmLabel = s.reservationCancelTitle,
            onConfirm = { vm.onEvent(ReservationsEvent.ConfirmCancel) },
            onDismiss = { vm.onEvent(ReservationsEvent.DismissCancel) },
        )
    }
    if (state.offlineNotice) {
        // cachedAvailable tells the dialog whether this station still has bookings to show from
        // state while offline.
        ReservationOfflineDialog(
            cachedAvailable = stationActive.isNotEmpty(),
            onDismiss = { vm.onEvent(ReservationsEvent.DismissOfflineNotice) },
        )
    }
}
