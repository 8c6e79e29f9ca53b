/*
 * Draws one station card of a lazy list by index, taking the station from items, its reservation
 * from the screen state and its tier from the group's design id.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.datetime.Instant
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.presentation.components.EntertainerCard
import uz.clubtime.presentation.components.SurfaceTier
import uz.clubtime.presentation.components.surfaceTierOf

/**
 * Карточка станции для элемента списка по его индексу.
 */
class StationItemContent(
    private val items: List<Station>,
    private val group: StationGroup,
    private val onOpenFokus: (String) -> Unit,
    private val vm: StationsViewModel,
    private val groupDesign: StationDesign?,
    private val state: State<StationsState>,
    private val now: State<Instant>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val st: Station = items[index]
        // Reading state.value during composition makes this item recompose whenever the state
        // changes.
        val reservation: Reservation? = state.value.reservations[st.id]
        // Computed from the group alone, not from the station.
        val tier: SurfaceTier? = surfaceTierOf(group.designId)
        // The handler is rebuilt only when the callback, station or view model changes.
        val onAction = remember(onOpenFokus, st, vm) {
            StationCardActionHandler(onOpenFokus, st, vm)
        }
        EntertainerCard(
            st,
            now.value,
            onAction,
            design = groupDesign,
            tier = tier,
            reservation = reservation,
        )
    }
}
