package uz.clubtime.data.tuya

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Publishes plug failures to the UI as one-shot events. A SharedFlow with no
 * `replay` never re-emits a cached value, so a failure is not delivered again
 * to a collector that subscribes later.
 */
class PlugEventBus {
    private val _failures = MutableSharedFlow<PlugFailure>(extraBufferCapacity = 16)
    val failures: SharedFlow<PlugFailure> = _failures
    /**
     * Never suspends. With no collectors, or with 16 events already buffered for a slow one, the
     * failure is dropped.
     */
    fun report(failure: PlugFailure) { _failures.tryEmit(failure) }
}
