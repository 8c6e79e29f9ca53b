package uz.clubtime.presentation.feature.reservations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.datetime.LocalDate
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.FilterChip

/**
 * Date filter chip. Labelled via dayLabelOf(d, today, strings) and
 * selected when the day is the editor's date; clicking applies
 * edit { it.copy(date = d) }.
 */
internal class DateFilterChip(
    private val today: LocalDate,
    private val strings: Strings,
    private val editor: ReservationEditor,
    private val vm: ReservationsViewModel,
) {
    @Composable
    operator fun invoke(d: LocalDate) {
        val dayLabel = dayLabelOf(d, today, strings)
        // Read fresh each recomposition so selection tracks the editor's date without being part
        // of the remembered handler.
        val selected = d == editor.date
        // The click handler is kept until vm or d changes.
        val onClick = remember(vm, d) {
            {
                // Captures d, which is why d keys the remember; otherwise a reused chip would keep
                // selecting an earlier day.
                edit(vm) { it.copy(date = d) }
            }
        }
        FilterChip(
            text = dayLabel,
            selected = selected,
            onClick = onClick,
        )
    }
}
