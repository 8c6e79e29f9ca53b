package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.FilterChip

/**
 * VIP filter chip. Labelled with strings.reservationVip and selected
 * when editor.durationMin == 0 && !editor.custom; clicking applies
 * edit { it.copy(durationMin = 0, custom = false) }.
 */
internal class VipFilterChip(
    private val strings: Strings,
    private val editor: ReservationEditor,
    private val vm: ReservationsViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val reservationVip = strings.reservationVip
        // Duration 0 means VIP, but only outside custom mode, so this chip and the "Other" chip
        // are never both selected.
        val selected = editor.durationMin == 0 && !editor.custom
        // The click handler is kept until vm changes.
        val onClick = remember(vm) {
            {
                // Clears custom as well, otherwise the "Other" chip would stay selected alongside
                // VIP.
                edit(vm) { it.copy(durationMin = 0, custom = false) }
            }
        }
        FilterChip(
            text = reservationVip,
            selected = selected,
            onClick = onClick,
        )
    }
}
