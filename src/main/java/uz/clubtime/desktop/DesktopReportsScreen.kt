/*
 * Lays out the desktop reports page from ReportsViewModel's state as one scrolling list: header
 * with range chips and export, money cards, payment split, hourly chart, two sortable tables,
 * links to sub-reports, the receipts grid and a load-more row. User actions go back to the view
 * model, either as ReportsEvent values or as the view model itself handed to child composables.
 * The table sort keys and whether the custom-dates dialog is open live only in local Compose
 * state. The export sheet and the custom dialog sit outside the list and appear only while their
 * flags are set. The helpers below draw the cards, the chart, the tables and the typed date entry.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Wallet
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.tint
import uz.clubtime.presentation.feature.reports.ExportSheet
import uz.clubtime.presentation.feature.reports.NavRow
import uz.clubtime.presentation.feature.reports.PayLine
import uz.clubtime.presentation.feature.reports.ReportCard
import uz.clubtime.presentation.feature.reports.ReportData
import uz.clubtime.presentation.feature.reports.ReportSpan
import uz.clubtime.presentation.feature.reports.ReportsEvent
import uz.clubtime.presentation.feature.reports.ReportsViewModel
import uz.clubtime.presentation.feature.reports.hourText
import uz.clubtime.presentation.feature.reports.spanSummary

/**
 * Width in dp of one hourly bar; the same constant goes to scrollToPeakHour, so the peak-hour
 * scroll uses the width the bars are actually drawn with.
 */
private const val COL_W = 28f

/**
 * Desktop reports: range chips (typed custom dates), money cards, the hourly chart scrolled to the
 * peak hour, station and bar tables with their sort keys, the bar receipts grid and the sub-reports.
 */
@Composable
internal fun DesktopReportsScreen(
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
    val state = vm.state.collectAsStateWithLifecycle()
    // Keyed on vm, so the handler is built once per view model and keeps the same identity across
    // recompositions.
    val onEvent = remember(vm) { reportsEventHandler(vm) }
    CollectMessages(vm.events)
    // Open flag of the custom-dates dialog; it is passed to RangeChipsRow together with the view
    // model, and both the dialog's dismiss and its apply set it back to false.
    val showCustom = remember { mutableStateOf(false) }
    // Sort keys are local UI state, start on amount and reset when the screen leaves composition;
    // the view model never sees them.
    var stSort by remember { mutableStateOf(DeskStSort.AMOUNT) }
    var barSort by remember { mutableStateOf(DeskBarSort.AMOUNT) }
    // Read once per composition of the screen and handed to the receipts grid.
    val tz = remember { TimeZone.currentSystemDefault() }
    // Reread on every recomposition, so the cards and tables always follow the latest emitted
    // report data.
    val d = state.value.data
    // Expense and given-debt totals are negated so those cards read as outflows; the cash-on-hand
    // caption swaps every space in the figure for a no-break space so the amount cannot wrap;
    // cards with a null action, such as the total, are not clickable.
    val cards = listOf(
        DeskMoneyCard(Icons.Filled.Payments, c.accent, s.total, d.total, "${d.deltaPct}%", null, null),
        DeskMoneyCard(Icons.Filled.SportsEsports, c.active, s.gameRevenue, d.gameTotal, "${d.gamePct}%", null, onStationReportClick),
        DeskMoneyCard(Icons.Filled.LocalBar, c.approaching, s.barSales, d.barTotal, "${d.barPct}%", null, onBarReportClick),
        DeskMoneyCard(Icons.Filled.Wallet, c.over, s.expenseTitle, -d.expenseTotal, s.cashOnHand + ": " + formatMoney(d.cashLeft).replace(' ', '\u00A0'), c.over, onExpensesClick),
        DeskMoneyCard(Icons.Filled.MenuBook, c.over, s.debtGivenLabel, -d.debts.givenTotal, s.debtRepaidLabel + ": +" + formatMoney(d.debts.repaidTotal), null, onDebtorsClick),
    )
    LazyColumn(
        Modifier.fillMaxSize().background(c.bg),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.navReports, style = AppTheme.type.screenTitle, color = c.text, modifier = Modifier.weight(1f))
                RangeChipsRow(s, vm, state, showCustom)
                IconButton(onClick = { onEvent(ReportsEvent.OpenExport) }) {
                    Icon(Icons.Filled.IosShare, contentDescription = null, tint = c.text)
                }
            }
            // Shown only when a custom span exists and the selected range is CUSTOM, so a span
            // kept after switching to another range stays hidden.
            state.value.custom?.takeIf { state.value.range == uz.clubtime.domain.model.ReportRange.CUSTOM }?.let {
                Text(spanSummary(it, s), color = c.text2, style = AppTheme.type.caption)
            }
        }
        item {
            // Every card has weight 1, so the five cards share the row width equally whatever
            // their figures.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { cards.forEach { MoneyCard(it, Modifier.weight(1f)) } }
        }
        item {
            ReportCard {
                PayLine(s.payCash, d.incomeCash, c.text)
                PayLine(s.payCard, d.incomeCard, c.text)
                PayLine(s.payTransfer, d.incomeTransfer, c.text)
            }
        }
        item { HourlyChart(d) }
        item {
            // The list is re-sorted on each recomposition of this item; ALPHA compares lowercased
            // names so letter case does not split the order, and ties keep the view model's order
            // because these sorts are stable.
            Table(s.topStationsTitle, DeskStSort.entries, stSort, { stSort = it }) {
                when (stSort) {
                    DeskStSort.AMOUNT -> d.topStations.sortedByDescending { it.amount }
                    DeskStSort.SESSIONS -> d.topStations.sortedByDescending { it.count }
                    DeskStSort.ALPHA -> d.topStations.sortedBy { it.name.lowercase() }
                }.forEach { st ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        RTd(st.name, 2f, c.text)
                        RTd("${st.count}", 1f, c.text2, alignEnd = true)
                        RTd(formatMoney(st.amount), 1.2f, c.text, alignEnd = true, bold = true)
                    }
                }
            }
        }
        item {
            // Same pattern as the stations table, with a fourth profit column drawn in the
            // free-state color.
            Table(s.topSoldTitle, DeskBarSort.entries, barSort, { barSort = it }) {
                when (barSort) {
                    DeskBarSort.QTY -> d.topProducts.sortedByDescending { it.qty }
                    DeskBarSort.AMOUNT -> d.topProducts.sortedByDescending { it.amount }
                    DeskBarSort.PROFIT -> d.topProducts.sortedByDescending { it.profit }
                    DeskBarSort.ALPHA -> d.topProducts.sortedBy { it.name.lowercase() }
                }.forEach { p ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        RTd(p.name, 2f, c.text)
                        RTd("${p.qty}", 0.8f, c.text2, alignEnd = true)
                        RTd(formatMoney(p.amount), 1.2f, c.text, alignEnd = true, bold = true)
                        RTd(formatMoney(p.profit), 1.2f, c.free, alignEnd = true)
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f)) { NavRow(s.sessionsCount, onReportHistoryClick) }
                Box(Modifier.weight(1f)) { NavRow(s.shiftReportTitle, onShiftsClick) }
                Box(Modifier.weight(1f)) { NavRow(s.reservationHistoryTitle, onReservationHistoryClick) }
            }
        }
        // ReceiptGridItem and LoadMoreItem return item content, which is invoked here with this
        // item's LazyItemScope as receiver.
        item { ReceiptGridItem(state.value.receipts, tz, s)(this) }
        // The load-more row exists only while the state reports more receipts to fetch.
        if (state.value.receiptsHasMore) item { LoadMoreItem(vm)(this) }
    }
    // The overlays are placed after the list rather than inside it, so they neither scroll with
    // the items nor leave composition when items are recycled.
    if (state.value.exportOpen) ExportSheet(vm, state.value)
    // Seeded with the current custom span; apply hides the dialog first and then sends the chosen
    // span.
    if (showCustom.value) CustomDatesDialog(state.value.custom, onDismiss = { showCustom.value = false }) {
        showCustom.value = false
        onEvent(ReportsEvent.SetCustomRange(it))
    }
}

/**
 * clickable is chained after clip and border but before padding, so the whole rounded card
 * including its padding is the hit area; a card without an action gets no click handling at all.
 */
@Composable
private fun MoneyCard(card: DeskMoneyCard, modifier: Modifier) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier.clip(shape).background(c.surface).border(1.dp, c.hairline1, shape)
            .then(card.onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(card.tint.tint(16)), contentAlignment = Alignment.Center) {
                Icon(card.icon, contentDescription = null, tint = card.tint, modifier = Modifier.size(15.dp))
            }
            // A single line, so long labels are cut rather than pushing the figure down.
            Text(card.label, color = c.text2, style = AppTheme.type.caption, maxLines = 1)
        }
        // The figure shrinks to fit the card instead of breaking between its digit groups.
        Text(
            formatMoney(card.value), color = card.valueColor ?: c.text, style = AppTheme.type.mono.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold),
            maxLines = 1, softWrap = false, autoSize = TextAutoSize.StepBased(maxFontSize = 20.sp),
        )
        Text(card.caption, color = c.muted, style = AppTheme.type.caption)
    }
}

/** 24 hour columns; the wheel scrolls them sideways and the peak hour is brought to the middle. */
@Composable
private fun HourlyChart(d: ReportData) {
    val c = AppTheme.colors
    val hScroll: ScrollState = rememberScrollState()
    val hScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Coerced to at least 1 so an empty or all-zero hourly list never divides by zero; with a peak
    // of 500, an hour of 125 gives 120 × 125 / 500 = 30 dp.
    val max = (d.hourly.maxOrNull() ?: 0L).coerceAtLeast(1L)
    // BoxWithConstraints exposes the width left inside the padding, used below as the viewport in
    // dp.
    BoxWithConstraints(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.surface).padding(14.dp)) {
        val viewport = maxWidth.value
        // Restarts when the peak hour or the available width changes, so a new report or a window
        // resize re-centres the peak column.
        LaunchedEffect(d.peakHour, viewport) { scrollToPeakHour(d, density, hScroll, COL_W, viewport) }
        // The pointer handler gets the same scroll state and a scope bound to this composition to
        // drive scrolling; keyed on hScroll, it restarts if that state object changes.
        Row(
            Modifier.horizontalScroll(hScroll).pointerInput(hScroll, HorizontalScrollPointerHandler(hScroll, hScope)),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            d.hourly.forEachIndexed { h, v ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Bars below 2 dp are raised to 2 dp so empty hours stay visible, and only the
                    // column whose index equals peakHour takes the free color.
                    Box(
                        Modifier.width(COL_W.dp).height((120f * v / max).dp.coerceAtLeast(2.dp))
                            .clip(RoundedCornerShape(6.dp)).background(if (h == d.peakHour) c.free else c.accent.tint(60)),
                    )
                    Spacer(Modifier.height(4.dp))
                    // Only the first two characters of hourText are shown, keeping each label
                    // within its narrow column.
                    Text(hourText(h).take(2), color = c.muted, style = AppTheme.type.caption.copy(fontSize = 10.sp))
                }
            }
        }
    }
}

/**
 * Generic over any enum, so each table passes its own sort keys; one chip per key, labelled with
 * the lowercased enum name, is marked when it equals selected and calls onSort when clicked; the
 * rows slot is drawn below the header inside the same card.
 */
@Composable
private fun <K : Enum<K>> Table(title: String, keys: List<K>, selected: K, onSort: (K) -> Unit, rows: @Composable () -> Unit) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().clip(shape).background(c.surface).border(1.dp, c.hairline1, shape).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = c.text, style = AppTheme.type.cardTitle, modifier = Modifier.weight(1f))
            keys.forEach { k -> DeskRangeChip(k.name.lowercase(), k == selected, { onSort(k) }) }
        }
        rows()
    }
}

/** Custom span typed as two dates (DD.MM.YYYY, digits only). */
@Composable
private fun CustomDatesDialog(initial: ReportSpan?, onDismiss: () -> Unit, onApply: (ReportSpan) -> Unit) {
    val s = LocalStrings.current
    // Turns a date into the eight digits the field edits, day-month-year, e.g. 5 March 2024 gives
    // "05032024"; null gives empty text.
    fun digits(d: LocalDate?) = d?.let { "%02d%02d%04d".format(it.dayOfMonth, it.monthNumber, it.year) } ?: ""
    // Reads that layout back only at exactly eight digits: "05032024" gives year 2024, month 3,
    // day 5; runCatching turns an impossible date such as "31022024" into null instead of a thrown
    // exception.
    fun parse(t: String) = if (t.length == 8) runCatching { LocalDate(t.substring(4).toInt(), t.substring(2, 4).toInt(), t.substring(0, 2).toInt()) }.getOrNull() else null
    // remember has no key, so initial seeds the fields only when the dialog first appears, not on
    // later changes to the span.
    var from by remember { mutableStateOf(digits(initial?.start)) }
    var to by remember { mutableStateOf(digits(initial?.end)) }
    // Recomputed on each recomposition from the current text, so confirm always checks what is
    // typed now.
    val a = parse(from)
    val b = parse(to)
    // Confirm does nothing while either date is incomplete or invalid, leaving the dialog open;
    // only cancel or dismiss close it without applying.
    AppDialog(
        title = s.rangeCustom,
        message = "",
        actions = listOf(
            DialogAction(s.cancel, onClick = onDismiss),
            DialogAction(s.confirm, style = DialogActionStyle.PRIMARY, onClick = { if (a != null && b != null) onApply(ReportSpan(a, b)) }),
        ),
        onDismiss = onDismiss,
    ) {
        DateField(s.startTimeLabel, from) { from = it }
        DateField(s.endTimeLabel, to) { to = it }
    }
}

@Composable
private fun DateField(label: String, value: String, onChange: (String) -> Unit) {
    val c = AppTheme.colors
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(label, color = c.muted, style = AppTheme.type.microLabel)
        // Every edit keeps digits only and at most eight of them, so the stored value is always
        // the raw form parse expects; DateDotsTransformation changes only how it is shown.
        BasicTextField(
            value, { t -> onChange(t.filter { it.isDigit() }.take(8)) },
            singleLine = true,
            visualTransformation = DateDotsTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = AppTheme.type.mono.copy(color = c.text),
            cursorBrush = SolidColor(c.accent),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.surface2).padding(10.dp),
        )
    }
}
