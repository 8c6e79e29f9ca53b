package uz.clubtime.desktop

import uz.clubtime.presentation.feature.stations.StationsEvent
import uz.clubtime.presentation.feature.stations.StationsViewModel

/**
 * Bound adapter that forwards stations events to [StationsViewModel.onEvent].
 */
internal class StationsViewModelOnEvent(
    private val viewModel: StationsViewModel,
) : (StationsEvent) -> Unit {
    /**
     * Implementing the function type lets this object be passed wherever a plain event callback is
     * expected.
     */
    override fun invoke(event: StationsEvent) = viewModel.onEvent(event)
}
