/*
 * Draws the report range selector as a row of five chips. Each chip is highlighted when its range
 * equals the one in the current ReportsState. Four chips send SetRange straight to the view model.
 * The custom chip only raises showCustom.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import uz.clubtime.core.i18n.Strings
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.presentation.feature.reports.ReportsEvent
import uz.clubtime.presentation.feature.reports.ReportsState
import uz.clubtime.presentation.feature.reports.ReportsViewModel

@Composable
internal fun RangeChipsRow(
    strings: Strings,
    model: ReportsViewModel,
    state: State<ReportsState>,
    showCustom: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Reading state.value here makes the row recompose whenever the range changes, which moves
        // the highlight to the new chip.
        DeskRangeChip(
            label = strings.rangeToday,
            selected = state.value.range == ReportRange.TODAY,
            onClick = { model.onEvent(ReportsEvent.SetRange(ReportRange.TODAY)) },
        )
        DeskRangeChip(
            label = strings.rangeWeek,
            selected = state.value.range == ReportRange.WEEK,
            onClick = { model.onEvent(ReportsEvent.SetRange(ReportRange.WEEK)) },
        )
        DeskRangeChip(
            label = strings.rangeMonth,
            selected = state.value.range == ReportRange.MONTH,
            onClick = { model.onEvent(ReportsEvent.SetRange(ReportRange.MONTH)) },
        )
        DeskRangeChip(
            label = strings.rangeAll,
            selected = state.value.range == ReportRange.ALL,
            onClick = { model.onEvent(ReportsEvent.SetRange(ReportRange.ALL)) },
        )
        // Tapping this chip does not send CUSTOM to the model. It is highlighted only after
        // something else has put CUSTOM into the state.
        DeskRangeChip(
            label = strings.rangeCustom,
            selected = state.value.range == ReportRange.CUSTOM,
            icon = Icons.Filled.CalendarMonth,
            onClick = { showCustom.value = true },
        )
    }
}
