package uz.clubtime.core.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Signal smeny aktivnogo kluba — sobytie, ne sostoyanie (replay=0). */
class ClubSwitch {
    private val _switched = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val switched: SharedFlow<Unit> = _switched.asSharedFlow()

    /** Soobshchaet o smene aktivnogo kluba. */
    fun announce() {
        // Never suspends. With no collector the signal is lost, and if the one-slot buffer is full
        // it is dropped.
        _switched.tryEmit(Unit)
    }
}
