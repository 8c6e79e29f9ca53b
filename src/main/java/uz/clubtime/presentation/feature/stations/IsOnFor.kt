/*
 * Asks the `tuya` member of `StationsViewModel` whether the device with the given id is on,
 * returning its `TuyaResult` unchanged.
 */
package uz.clubtime.presentation.feature.stations

import uz.clubtime.data.tuya.TuyaResult

internal suspend fun StationsViewModel.isOnFor(id: String): TuyaResult<Boolean> {
	return tuya.isOn(id)
}
