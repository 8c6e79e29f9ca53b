package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.FilterChip

/**
 * "Other" filter chip. Selected state is the editor's custom flag;
 * clicking switches to custom mode: a duration of 0 becomes 90 minutes,
 * any other duration is kept, then edit { copy(durationMin = ..., custom = true) }.
 */
internal class OtherFilterChip(
    private val strings: Strings,
    private val editor: ReservationEditor,
    private val vm: ReservationsViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val reservationOther = strings.reservationOther
        // Selection mirrors the custom flag only, whatever the duration is.
        val custom = editor.custom
        // The click handler is kept until vm changes.
        val onClick = remember(vm) {
            {
                edit(vm) {
                    it.copy(
                        durationMin = if (it.durationMin == 0) 90 else it.durationMin,
                        custom = true,
                    )
                }
            }
        }
        FilterChip(
            text = reservationOther,
            selected = custom,
            onClick = onClick,
        )
    }
}
