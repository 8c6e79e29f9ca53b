/*
 * Turns a card action for one station into a call: OPEN goes to the outside callback, and any
 * other action goes to the view model.
 */
package uz.clubtime.presentation.feature.stations

import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.CardAction

/**
 * Открытие станции уходит наружу, остальные действия карточки передаются во ViewModel.
 */
internal class StationCardActionHandler(
    private val onOpenFokus: (String) -> Unit,
    private val st: Station,
    private val vm: StationsViewModel,
) : (CardAction) -> Unit {
    override fun invoke(action: CardAction) {
        if (action == CardAction.OPEN) {
            onOpenFokus(st.id)
        } else {
            // Pairs the station id with the action in one event.
            vm.onEvent(StationsEvent.Action(st.id, action))
        }
    }
}
