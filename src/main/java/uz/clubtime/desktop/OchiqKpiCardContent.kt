/*
 * Shows the live total of open sessions, taken from the reports state, as a KPI card in the
 * approaching colour.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.feature.reports.ReportsState

/** OCHIQ — live total of the open sessions. */
@Composable
fun OchiqKpiCardContent(s: Strings, colors: AppColorPalette, reports: State<ReportsState>, m: Modifier) {
    // The approaching colour goes to both the value and sub, and no footer is passed.
    DeskKpiCard(
        label = s.openNow,
        value = formatMoney(reports.value.shiftData.liveTotal),
        color = colors.approaching,
        m = m,
        sub = colors.approaching,
    )
}
