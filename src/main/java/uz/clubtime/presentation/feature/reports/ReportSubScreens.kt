package uz.clubtime.presentation.feature.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatClock
import uz.clubtime.core.util.formatMoney
import uz.clubtime.data.local.ShiftSummary
import uz.clubtime.domain.model.DebtFlow
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.WorkShift
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.feature.expenses.expensePayLabel
import uz.clubtime.presentation.feature.shift.ShiftSummaryRows

@Composable
private fun SubReport(title: String, onBack: () -> Unit, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(AppTheme.colors.bg)) {
        FullScreenHeader(title, onBack)
        LazyColumn(
            contentPadding = PaddingValues(horizontal = Dimens.screenHPadding, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

private fun clock(at: Instant, s: Strings): String {
    val t = at.toLocalDateTime(TimeZone.currentSystemDefault())
    return "${shortDay(t.date, s)} ${formatClock(t.time)}"
}

/** Bar report: its own range, totals, categories with products and their price slices, and receipts. */
@Composable
fun BarReportScreen(onBack: () -> Unit, vm: ReportsViewModel = koinViewModel()) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    var sort by remember { mutableStateOf(BarSortKey.QTY) }
    LaunchedEffect(vm) { vm.onEvent(ReportsEvent.OpenBarReport) }
    val d = state.barData
    val products = when (sort) {
        BarSortKey.QTY -> d.topProducts.sortedByDescending { it.qty }
        BarSortKey.PROFIT -> d.topProducts.sortedByDescending { it.profit }
        BarSortKey.PRICE -> d.topProducts.sortedByDescending { it.amount }
        BarSortKey.ALPHA -> d.topProducts.sortedBy { it.name.lowercase() }
    }
    val rows = products.flatMap { p -> p.slices.map { p to it } }
    SubReport(s.barSales, onBack) {
        item { ReportRangeChips(state.barRange, state.barCustom, { vm.onEvent(ReportsEvent.SetBarRange(it)) }, { vm.onEvent(ReportsEvent.SetBarCustomRange(it)) }) }
        item {
            ReportCard {
                PayLine(s.barSales, d.barTotal, c.text)
                PayLine(s.cost, d.barCost, c.text2)
                PayLine(s.profit, d.barProfit, c.free)
                SliceInfoRow(s.qtyLabel, "${d.barQty} ${s.unitPiece}", c.text2)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(BarSortKey.QTY to s.qtyLabel, BarSortKey.PROFIT to s.profit, BarSortKey.PRICE to s.amount, BarSortKey.ALPHA to s.nameLabel)
                    .forEach { (k, label) -> FilterChip(label, sort == k, { sort = k }) }
            }
        }
        d.barCategories.forEach { cat ->
            item { PayLine("${cat.name} · ${cat.qty}", cat.amount, c.text) }
        }
        items(rows.size) { i -> BarReportRowContent(rows, c, s)(this, i) }
        items(state.receipts, key = { it.id }) { r ->
            ReportCard {
                PayLine("${clock(r.ts, s)} · ${r.stationName ?: s.navBar}" + (r.payMethod?.let { " · " + expensePayLabel(it, s) } ?: ""), r.total, c.text)
                r.lines.forEach { l -> Text("${l.name} × ${l.qty} — ${formatMoney(l.amount)}", color = c.text2, style = AppTheme.type.caption) }
            }
        }
        if (state.receiptsHasMore) item { SheetButton(s.reservationLoadMore) { vm.onEvent(ReportsEvent.LoadMoreReceipts) } }
    }
}

/** Station report: revenue and sessions per station, sortable, with voided and manual counts. */
@Composable
fun StationReportScreen(onBack: () -> Unit, vm: ReportsViewModel = koinViewModel()) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    var sort by remember { mutableStateOf(StSortKey.AMOUNT) }
    val d = state.data
    val stations = when (sort) {
        StSortKey.AMOUNT -> d.topStations.sortedByDescending { it.amount }
        StSortKey.SESSIONS -> d.topStations.sortedByDescending { it.count }
        StSortKey.ALPHA -> d.topStations.sortedBy { it.name.lowercase() }
    }
    SubReport(s.topStationsTitle, onBack) {
        item { ReportRangeChips(state.range, state.custom, { vm.onEvent(ReportsEvent.SetRange(it)) }, { vm.onEvent(ReportsEvent.SetCustomRange(it)) }) }
        item {
            ReportCard {
                PayLine("${s.gameRevenue} · ${d.sessions}", d.gameTotal, c.text)
                if (d.voidedSessions > 0) Text("${s.voidedLabel}: ${d.voidedSessions}", color = c.over, style = AppTheme.type.caption)
                if (d.manualSessions > 0) Text("${s.manualSessionTitle}: ${d.manualSessions}", color = c.text2, style = AppTheme.type.caption)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(StSortKey.AMOUNT to s.amount, StSortKey.SESSIONS to s.sessionsCount, StSortKey.ALPHA to s.nameLabel)
                    .forEach { (k, label) -> FilterChip(label, sort == k, { sort = k }) }
            }
        }
        items(stations, key = { it.id }) { st ->
            ReportCard {
                PayLine("${st.name} · ${st.count}", st.amount, c.text)
                val voided = d.voidedByStation[st.id] ?: 0
                val manual = d.manualByStation[st.id] ?: 0
                if (voided + manual > 0) Text("${s.voidedLabel}: $voided · ${s.manualSessionTitle}: $manual", color = c.text2, style = AppTheme.type.caption)
            }
        }
    }
}

/** Session log history of the bar period, paged, and the bar receipts. */
@Composable
fun ReportHistoryScreen(onBack: () -> Unit, vm: ReportsViewModel = koinViewModel()) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    var bar by remember { mutableStateOf(System.getProperty("clubtime.historyTab") == "BAR") }
    SubReport(s.sessionsCount, onBack) {
        item { ReportRangeChips(state.barRange, state.barCustom, { vm.onEvent(ReportsEvent.SetBarRange(it)) }, { vm.onEvent(ReportsEvent.SetBarCustomRange(it)) }) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(s.game, !bar, { bar = false })
                FilterChip(s.navBar, bar, { bar = true })
            }
        }
        if (!bar) {
            if (state.history.isEmpty()) item { Text(s.historyEmpty, color = c.muted, style = AppTheme.type.body) }
            items(state.history, key = { it.id }) { log ->
                ReportCard {
                    PayLine("${log.stationName} · ${clock(log.startedAt, s)}–${clock(log.endedAt, s).substringAfterLast(' ')}", log.total, if (log.voided) c.muted else c.text)
                    Text(listOfNotNull(expensePayLabel(log.payMethod, s), s.voidedLabel.takeIf { log.voided }, s.manualSessionTitle.takeIf { log.manual }).joinToString(" · "), color = c.text2, style = AppTheme.type.caption)
                }
            }
            if (state.historyHasMore) item { SheetButton(s.reservationLoadMore) { vm.onEvent(ReportsEvent.LoadMoreHistory) } }
        } else {
            if (state.receipts.isEmpty()) item { Text(s.historyEmpty, color = c.muted, style = AppTheme.type.body) }
            items(state.receipts, key = { it.id }) { r ->
                ReportCard {
                    PayLine("${clock(r.ts, s)} · ${r.stationName ?: s.navBar}", r.total, c.text)
                    r.lines.forEach { l -> Text("${l.name} × ${l.qty} — ${formatMoney(l.amount)}", color = c.text2, style = AppTheme.type.caption) }
                }
            }
            if (state.receiptsHasMore) item { SheetButton(s.reservationLoadMore) { vm.onEvent(ReportsEvent.LoadMoreReceipts) } }
        }
    }
}

/** Closed work shifts, newest first; a tap opens the shift's summary. */
@Composable
fun ShiftsScreen(onBack: () -> Unit, vm: ReportsViewModel = koinViewModel()) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    var openId by remember { mutableStateOf<String?>(null) }
    SubReport(s.shiftReportTitle, onBack) {
        if (state.shifts.isEmpty()) item { Text(s.historyEmpty, color = c.muted, style = AppTheme.type.body) }
        items(state.shifts, key = { it.id }) { sh ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.surface)
                    .clickable { openId = if (openId == sh.id) null else sh.id }.padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${clock(sh.startedAt, s)} – ${clock(sh.endedAt, s)}", color = c.text, style = AppTheme.type.bodyStrong, modifier = Modifier.weight(1f))
                    Text(formatMoney(sh.total), color = c.free, style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold))
                }
                if (openId == sh.id) ShiftSummaryRows(sh.toSummary())
            }
        }
        if (state.shiftsHasMore) item { SheetButton(s.reservationLoadMore) { vm.onEvent(ReportsEvent.LoadMoreShifts) } }
    }
}

/** A stored shift keeps debts only as cash and cashless; cashless goes under card. */
private fun WorkShift.toSummary() = ShiftSummary(
    startedAt, endedAt, gameTotal, barTotal, total, sessions, cash, card, transfer,
    expenseTotal, expenseCash, expenseCard, expenseTransfer, rentalTotal,
    debts = DebtFlow(
        given = mapOf(PayMethod.CASH to debtGivenCash, PayMethod.CARD to debtGivenCashless),
        repaid = mapOf(PayMethod.CASH to debtRepaidCash, PayMethod.CARD to debtRepaidCashless),
    ),
)
