package uz.clubtime.presentation.feature.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.presentation.components.AppBottomSheet
import uz.clubtime.presentation.components.BarChart
import uz.clubtime.presentation.components.CollectMessages

/** Reports tab: range, summary with payment split, hourly chart, top lists, cash left, export and sub-reports. */
@Composable
fun ReportsScreen(
    onBarReportClick: () -> Unit,
    onStationReportClick: () -> Unit,
    onReportHistoryClick: () -> Unit,
    onShiftsClick: () -> Unit,
    onReservationHistoryClick: () -> Unit,
    onDebtorsClick: () -> Unit,
    onExpensesClick: () -> Unit,
    vm: ReportsViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    val d = state.data
    CollectMessages(vm.events)
    LazyColumn(
        Modifier.fillMaxSize().background(c.bg),
        contentPadding = PaddingValues(horizontal = Dimens.screenHPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Dimens.gapL),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.navReports, style = AppTheme.type.screenTitle, color = c.text, modifier = Modifier.weight(1f))
                IconButton(onClick = { vm.onEvent(ReportsEvent.OpenExport) }) {
                    Icon(Icons.Filled.IosShare, contentDescription = null, tint = c.text)
                }
            }
        }
        item {
            ReportRangeChips(state.range, state.custom, { vm.onEvent(ReportsEvent.SetRange(it)) }, { vm.onEvent(ReportsEvent.SetCustomRange(it)) })
        }
        item {
            ReportCard {
                Text(s.total, color = c.muted, style = AppTheme.type.microLabel)
                Text(formatMoney(d.total), color = c.text, style = AppTheme.type.heroNumber)
                // The comparison with the previous period is left out when the range is ALL.
                if (state.range != ReportRange.ALL) {
                    // Zero counts as up, so 0 shows as "+0%" in the free colour. A negative value
                    // already carries its own minus, so only the plus is added: 12 gives "+12% ·
                    // …" and -5 gives "-5% · …".
                    val up = d.deltaPct >= 0
                    Text((if (up) "+" else "") + "${d.deltaPct}% · ${formatMoney(d.prevTotal)}", color = if (up) c.free else c.over, style = AppTheme.type.caption)
                }
                Text("${s.sessionsCount}: ${d.sessions} · ${s.occupancy}: ${d.occupancyPct}%", color = c.text2, style = AppTheme.type.caption)
            }
        }
        // ReportsSummaryItem returns something that is called here with this item's scope as its
        // argument.
        item { ReportsSummaryItem(d, c, s, onDebtorsClick, onExpensesClick)(this) }
        item {
            ReportCard {
                PayLine(s.payCash, d.incomeCash, c.text)
                PayLine(s.payCard, d.incomeCard, c.text)
                PayLine(s.payTransfer, d.incomeTransfer, c.text)
                // Red when the cash left is below zero, and the free colour at zero or above.
                PayLine(s.cashOnHand, d.cashLeft, if (d.cashLeft < 0) c.over else c.free)
                // The expense total is negated so that it prints as an outflow. An expense total
                // of 50000 is passed as -50000.
                PayLine(s.cashExpense, -d.expenseTotal, c.over)
            }
        }
        item { ReportCard { BarChart(d.hourly) } }
        // The card is skipped when the list is empty. Only the first five entries are shown,
        // however many the data holds.
        if (d.topStations.isNotEmpty()) item {
            ReportCard {
                Text(s.topStationsTitle, color = c.text, style = AppTheme.type.cardTitle)
                d.topStations.take(5).forEach { PayLine("${it.name} · ${it.count}", it.amount, c.text) }
            }
        }
        if (d.topProducts.isNotEmpty()) item {
            ReportCard {
                Text(s.topSoldTitle, color = c.text, style = AppTheme.type.cardTitle)
                d.topProducts.take(5).forEach { PayLine("${it.name} × ${it.qty}", it.amount, c.text) }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NavRow(s.barSales, onBarReportClick)
                // The station sub-report reuses the top-stations title, and the history row below
                // reuses the sessions-count label.
                NavRow(s.topStationsTitle, onStationReportClick)
                NavRow(s.sessionsCount, onReportHistoryClick)
                NavRow(s.shiftReportTitle, onShiftsClick)
                NavRow(s.reservationHistoryTitle, onReservationHistoryClick)
                NavRow(s.debtsTitle, onDebtorsClick)
                NavRow(s.expenseTitle, onExpensesClick)
            }
        }
    }
    // The sheet is composed outside the list, so it stays up while the list scrolls. It shows only
    // while exportOpen is set.
    if (state.exportOpen) ExportSheet(vm, state)
}

@Composable
internal fun ExportSheet(vm: ReportsViewModel, state: ReportsState) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val prefs = koinInject<AppPreferences>()
    // A CUSTOM range with no span chosen falls back to the plain range label.
    val period = if (state.range == ReportRange.CUSTOM && state.custom != null) spanText(state.custom, s) else rangeLabel(state.range, s)
    // The same text is both shown and sent, so the message matches what is on screen. It is
    // rebuilt on each recomposition of the sheet.
    val text = buildReportText(state.data, period, prefs.clubName, s)
    AppBottomSheet(title = s.navReports, onDismiss = { vm.onEvent(ReportsEvent.CloseExport) }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text, color = c.text2, style = AppTheme.type.mono.copy(fontSize = 12.sp))
            // Sending needs Telegram notifications set up; the button stays hidden while unknown or off.
            if (state.telegramReady == true && !state.exporting) SheetButton(s.confirm) { vm.onEvent(ReportsEvent.SendExport(text)) }
            // While telegramReady is still null, neither the button nor this hint is shown.
            if (state.telegramReady == false) Text(s.notifLiveAlerts, color = c.muted, style = AppTheme.type.caption)
        }
    }
}

/** Rounded card used by the report screens. */
@Composable
fun ReportCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = AppTheme.colors
    // One shape is shared by clip and border so that the outline follows the clipped corners.
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(c.surface).border(1.dp, c.hairline1, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

/** Label and money amount on one line. */
@Composable
fun PayLine(label: String, amount: Long, color: Color) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width on a single line, so the amount is never squeezed
        // out.
        Text(label, color = AppTheme.colors.text2, style = AppTheme.type.body, modifier = Modifier.weight(1f), maxLines = 1)
        Text(formatMoney(amount), color = color, style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold))
    }
}

/** A row that opens a sub-report. */
@Composable
fun NavRow(label: String, onClick: () -> Unit) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(c.surface).border(1.dp, c.hairline1, shape).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.text, style = AppTheme.type.bodyStrong, modifier = Modifier.weight(1f))
        Text("›", color = c.muted, style = AppTheme.type.bodyStrong)
    }
}
