package uz.clubtime.presentation.feature.reservations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.FilterChip

/**
 * Station filter chip. Labelled with the station name and selected when
 * the station is the editor's; clicking selects that station via
 * edit { it.copy(stationId = st.id) }.
 */
internal class StationFilterChip(
    private val editor: ReservationEditor,
    private val vm: ReservationsViewModel,
) {
    @Composable
    operator fun invoke(st: Station) {
        val name = st.name
        // Computed on each recomposition rather than remembered, so it follows whichever station
        // the editor currently holds.
        val selected = st.id == editor.stationId
        // The click handler is kept until vm or st changes.
        val onClick = remember(vm, st) {
            {
                // Captures st, hence st is a remember key; a stale lambda would select the wrong
                // station after the list changes.
                edit(vm) { it.copy(stationId = st.id) }
            }
        }
        FilterChip(
            text = name,
            selected = selected,
            onClick = onClick,
        )
    }
}
