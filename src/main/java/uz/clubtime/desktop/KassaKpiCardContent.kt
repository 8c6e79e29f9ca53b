/*
 * Shows today's recorded cash total as a KPI card, read from the reports state and formatted with
 * formatMoney.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.feature.reports.ReportsState

/** KASSA — recorded cash today. */
@Composable
fun KassaKpiCardContent(s: Strings, colors: AppColorPalette, reports: State<ReportsState>, m: Modifier) {
    // Reads reports.value during composition, so the card recomposes when that state changes.
    DeskKpiCard(
        label = s.cashToday,
        value = formatMoney(reports.value.shiftData.recordedTotal),
        color = colors.text,
        m = m,
    )
}
