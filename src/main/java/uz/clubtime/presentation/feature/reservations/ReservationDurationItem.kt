/*
 * Draws one preset duration from a lazy list as a selectable filter chip, labelled through
 * durationLabel with the current strings.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.FilterChip

internal class ReservationDurationItem(
    private val items: List<Int>,
    private val strings: Strings,
    private val editor: uz.clubtime.presentation.feature.reservations.ReservationEditor,
    private val vm: ReservationsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // The chip shows as selected only when custom is false and durationMin equals this preset;
        // remember is keyed on vm and m, so the click action is reused across recompositions.
        FilterChip(text = durationLabel(m, strings), selected = !editor.custom && editor.durationMin == m, onClick = remember(vm, m) { DurationEditAction(m, vm) })
    }
}
