/*
 * Wraps a StationsViewModel as a plain (StationsEvent) -> Unit function that passes each event to
 * its onEvent.
 */
package uz.clubtime.desktop

import uz.clubtime.presentation.feature.stations.StationsEvent
import uz.clubtime.presentation.feature.stations.StationsViewModel

/** vm.onEvent uchun funksiya havolasi. */
private class StationsEventHandler(
    private val receiver: StationsViewModel,
) : (StationsEvent) -> Unit {
    override fun invoke(event: StationsEvent) {
        receiver.onEvent(event)
    }
}
