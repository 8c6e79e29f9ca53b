/*
 * Sends a RefreshPlug event carrying the given device id to the supplied event handler.
 */
package uz.clubtime.presentation.feature.stations

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.refreshPlug(onEvent: (StationsEvent) -> Unit, deviceId: String) {
    onEvent(StationsEvent.RefreshPlug(deviceId))
}
