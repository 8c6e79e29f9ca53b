/*
 * Builds the desktop dashboard from two view models and three repository flows. The shift view
 * model drives the shift card and its dialogs, and the reports view model supplies today's shift
 * data. Stations, station types and products come straight from their repositories. A clock state
 * ticks once a second, so values derived from the lists are remembered against those lists rather
 * than recomputed on each tick. Station groups are laid out three to a row.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.isLowStock
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.SyncBanner
import uz.clubtime.presentation.feature.reports.NavRow
import uz.clubtime.presentation.feature.reports.ReportsViewModel
import uz.clubtime.presentation.feature.reports.SheetButton
import uz.clubtime.presentation.feature.shift.ShiftDialogs
import uz.clubtime.presentation.feature.shift.ShiftEvent
import uz.clubtime.presentation.feature.shift.ShiftViewModel
import uz.clubtime.presentation.feature.stations.groupStations

/**
 * Root of the DASHBOARD tab: shift card, KPI cards (cash today, open now, occupancy), the bar card,
 * one catalog card per station group, and links to low stock, notifications, sync, reservations,
 * expenses and debtors.
 */
@Composable
internal fun DesktopDashboardScreen(
    onStationSelected: (String) -> Unit,
    onBarTabClick: () -> Unit,
    onNewStation: () -> Unit,
    onBarStockClick: () -> Unit,
    onNotifications: () -> Unit,
    onSync: () -> Unit,
    onReservations: () -> Unit,
    onExpenses: () -> Unit,
    onDebtors: () -> Unit,
    shiftVm: ShiftViewModel = koinViewModel(),
    reportsVm: ReportsViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val shiftState = shiftVm.state.collectAsStateWithLifecycle()
    val reports = reportsVm.state.collectAsStateWithLifecycle()
    val stationRepo = koinInject<StationRepository>()
    val productRepo = koinInject<ProductRepository>()
    // Each flow is created once per repository instance. Without remember, every recomposition,
    // including the one-second tick, would call observe again. Until the first emission the lists
    // are empty.
    val stations by remember(stationRepo) { stationRepo.observeStations() }.collectAsStateWithLifecycle(emptyList())
    val types by remember(stationRepo) { stationRepo.observeTypes() }.collectAsStateWithLifecycle(emptyList())
    val products by remember(productRepo) { productRepo.observeProducts() }.collectAsStateWithLifecycle(emptyList())
    val now = remember { mutableStateOf(Clock.System.now()) }
    // Runs while the screen is composed and is cancelled when it leaves. Each pass waits 1 000 ms
    // and then stores the current instant.
    LaunchedEffect(Unit) { while (true) { delay(1_000); now.value = Clock.System.now() } }
    val showStartConfirm = remember { mutableStateOf(false) }
    // One ComputeBillUseCase for the screen's lifetime, shared by every catalog card.
    val compute = remember { ComputeBillUseCase() }
    val d = reports.value.shiftData
    // Kept per data change: the one-second clock below recomposes this screen every second.
    val busy = remember(stations) { stations.count { it.state != SessionState.FREE } }
    // Bar lines still on open tables are the bar's open amount; the rest of the bar total is recorded.
    val barOpen = remember(stations) { stations.sumOf { st -> st.session?.barTab?.sumOf { it.qty * it.unitPrice } ?: 0L } }
    val low = remember(products) { products.count { it.isLowStock } }
    // Groups with no stations are dropped before chunking, so 7 remaining groups give rows of 3, 3
    // and 1.
    val groupRows = remember(stations, types) { groupStations(stations, types).filter { it.count > 0 }.chunked(3) }
    Column(
        Modifier.fillMaxSize().background(c.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SyncBanner(onOpen = onSync)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // An open shift has a start time. Otherwise a closed card with a start button is
            // shown, and the button only raises the confirmation flag.
            if (shiftState.value.startedAt != null) {
                ShiftKpiCardContent(shiftVm, shiftState, now, Modifier.weight(1f))
            } else {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DeskKpiCard(s.shiftClosedTitle, "—", c.muted, Modifier.fillMaxWidth())
                    SheetButton(s.startWork) { showStartConfirm.value = true }
                }
            }
            KassaKpiCardContent(s, c, reports, Modifier.weight(1f))
            OchiqKpiCardContent(s, c, reports, Modifier.weight(1f))
            BandlikKpiCardContent(s, busy, stations, c, Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Bar revenue is split in two. With a barTotal of 150 000 and 40 000 still on open
            // tables, the card shows 110 000 recorded and 40 000 open.
            DeskBarCardContent(d.barTotal - barOpen, d.barQty, barOpen, Modifier.weight(1f))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The low-stock link appears only when at least one product is low.
                if (low > 0) NavRow("${s.outOfStock} · $low", onBarStockClick)
                NavRow(s.navBar, onBarTabClick)
                NavRow(s.notificationsTitle, onNotifications)
                NavRow(s.reservationsTitle, onReservations)
                NavRow(s.expenseTitle, onExpenses)
                NavRow(s.debtsTitle, onDebtors)
            }
        }
        if (stations.isEmpty()) {
            NavRow(s.addStationCta, onNewStation)
        } else {
            groupRows.forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Each card gets now.value, so it recomposes with the clock every second.
                    row.forEach { g -> DeskCatalogCardContent(g, d.recordedByStation, compute, now.value, Modifier.weight(1f)) }
                    // A short last row is padded with empty weighted columns, e.g. one card plus
                    // two blanks, so every card keeps a third of the width.
                    repeat(3 - row.size) { Column(Modifier.weight(1f)) {} }
                }
            }
            // Stations with a session get a direct link that passes their id to onStationSelected.
            stations.filter { it.session != null }.forEach { st -> NavRow(st.name, { onStationSelected(st.id) }) }
        }
    }
    if (showStartConfirm.value) {
        // Confirming clears the flag first and then sends ShiftEvent.Start; dismissing only clears
        // the flag.
        ConfirmDialog(
            title = s.startWork,
            body = s.shiftOpen,
            confirmLabel = s.start,
            onConfirm = { showStartConfirm.value = false; shiftVm.onEvent(ShiftEvent.Start) },
            onDismiss = { showStartConfirm.value = false },
        )
    }
    ShiftDialogs(shiftVm)
}
