/*
 * Builds the dashboard tab as one scrolling column from two view models and two repositories.
 * Shift state from ShiftViewModel decides whether the shift card offers a start button or shows
 * the day's money lines. The money lines and the per-station amounts come from ReportsViewModel's
 * shift data. Station and product flows are collected straight from the repositories to work out
 * occupancy and the low-stock count. Button taps go back out through the callbacks or as
 * ShiftEvents, and ShiftDialogs, drawn after the list, reacts to the same ShiftViewModel.
 */
package uz.clubtime.presentation.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.isLowStock
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.components.SyncBanner
import uz.clubtime.presentation.feature.reports.NavRow
import uz.clubtime.presentation.feature.reports.PayLine
import uz.clubtime.presentation.feature.reports.ReportCard
import uz.clubtime.presentation.feature.reports.ReportsViewModel
import uz.clubtime.presentation.feature.reports.SheetButton
import uz.clubtime.presentation.feature.shift.ShiftDialogs
import uz.clubtime.presentation.feature.shift.ShiftEvent
import uz.clubtime.presentation.feature.shift.ShiftViewModel

/**
 * Dashboard tab: the shift (start/end), today's takings, occupancy and open stations, low stock and
 * the shortcuts. The desktop calls it with a modifier only, so every callback has a default.
 */
@Composable
fun DashboardScreen(
    modifier: Modifier = Modifier,
    onStationClick: (String) -> Unit = {},
    onBarClick: () -> Unit = {},
    onNewStationClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onLowStockClick: () -> Unit = {},
    onNotificationsClick: () -> Unit = {},
    onSyncClick: () -> Unit = {},
    onReservationsClick: () -> Unit = {},
    onExpensesClick: () -> Unit = {},
    onDebtorsClick: () -> Unit = {},
    shiftVm: ShiftViewModel = koinViewModel(),
    reportsVm: ReportsViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // Both states are collected with lifecycle awareness, so collection pauses while the screen is
    // not at least started.
    val shift by shiftVm.state.collectAsStateWithLifecycle()
    val reports by reportsVm.state.collectAsStateWithLifecycle()
    val stationRepo = koinInject<StationRepository>()
    val productRepo = koinInject<ProductRepository>()
    // remember keyed on the repository keeps the same flow across recompositions; a new flow on
    // each pass would restart collection every time. Until the first emission the list is empty,
    // so the "no stations" card shows briefly.
    val stations by remember(stationRepo) { stationRepo.observeStations() }.collectAsStateWithLifecycle(emptyList())
    val products by remember(productRepo) { productRepo.observeProducts() }.collectAsStateWithLifecycle(emptyList())
    // Any state other than FREE counts as open. For example, 5 stations with 2 busy gives
    // open.size 2, and the card reads "2 / 5 · 3" followed by the free label.
    val open = stations.filter { it.state != SessionState.FREE }
    val lowStock = products.count { it.isLowStock }
    // Shift data supplies every amount on this screen: the recorded total, the live total, cash
    // left and the per-station totals.
    val d = reports.shiftData
    LazyColumn(
        modifier.fillMaxSize().background(c.bg),
        contentPadding = PaddingValues(horizontal = Dimens.screenHPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Dimens.gapL),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.navDashboard, style = AppTheme.type.screenTitle, color = c.text, modifier = Modifier.weight(1f))
                IconButton(onClick = onNotificationsClick) { Icon(Icons.Filled.Notifications, contentDescription = null, tint = c.text) }
                IconButton(onClick = onSettingsClick) { Icon(Icons.Filled.Settings, contentDescription = null, tint = c.text) }
            }
        }
        item { SyncBanner(onOpen = onSyncClick) }
        item {
            ReportCard {
                // A null startedAt means no shift is running, so only the start button is offered.
                // Otherwise the open-shift totals and the close button appear.
                if (shift.startedAt == null) {
                    Text(s.shiftClosedTitle, color = c.text, style = AppTheme.type.cardTitle)
                    SheetButton(s.startWork) { shiftVm.onEvent(ShiftEvent.Start) }
                } else {
                    Text(s.shiftOpen, color = c.free, style = AppTheme.type.cardTitle)
                    PayLine(s.cashToday, d.recordedTotal, c.text)
                    PayLine(s.openNow, d.liveTotal, c.approaching)
                    // Negative cash left, for example -20 000, turns the line to the over colour.
                    // Zero or more stays in the free colour.
                    PayLine(s.cashOnHand, d.cashLeft, if (d.cashLeft < 0) c.over else c.free)
                    // This only sends RequestEnd. Any confirmation is left to ShiftDialogs, which
                    // watches the same view model.
                    SheetButton(s.closeShift) { shiftVm.onEvent(ShiftEvent.RequestEnd) }
                }
            }
        }
        // An empty station list replaces the occupancy card with a call to add the first station.
        if (stations.isEmpty()) item {
            ReportCard {
                Text(s.stationsEmptyTitle, color = c.text, style = AppTheme.type.cardTitle)
                SheetButton(s.addStationCta, onNewStationClick)
            }
        } else item {
            ReportCard {
                Text("${s.occupancy}: ${open.size} / ${stations.size} · ${stations.size - open.size} ${s.freeCount}", color = c.text, style = AppTheme.type.bodyStrong)
            }
        }
        // Rows are keyed by station id, so they keep their identity when stations change order or
        // leave the open set. A station with no recorded amount shows 0.
        items(open, key = { it.id }) { st ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface).clickable { onStationClick(st.id) }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(st.name, color = c.text, style = AppTheme.type.bodyStrong, modifier = Modifier.weight(1f))
                Text(formatMoney(d.recordedByStation[st.id] ?: 0L), color = c.text2, style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold))
            }
        }
        // The low-stock row appears only when at least one product is low, and it shows the count
        // next to the label.
        if (lowStock > 0) item { NavRow("${s.outOfStock} · $lowStock", onLowStockClick) }
        item { NavRow(s.navBar, onBarClick) }
        item { NavRow(s.reservationsTitle, onReservationsClick) }
        item { NavRow(s.expenseTitle, onExpensesClick) }
        item { NavRow(s.debtsTitle, onDebtorsClick) }
    }
    // ShiftDialogs sits outside the LazyColumn so its dialogs do not depend on which list items
    // are on screen.
    ShiftDialogs(shiftVm)
}
