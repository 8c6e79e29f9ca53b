package uz.clubtime.presentation.feature.stations

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

// Emits right away, then once every 30 seconds.
internal fun tickFlow() = flow {
	// Never ends by itself; it stops only when the collector is cancelled.
	while (true) {
		emit(Unit)
		delay(30_000L)
	}
}
