package uz.clubtime.core.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Signal smeny aktivnogo kluba — sobytie, ne sostoyanie (replay=0). */
class ClubSwitch {
    private val _switched = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val switched: SharedFlow<Unit> = _switched.asSharedFlow()
    private val _pending = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    /** The id of the club switched to; a blank payload means no switch. */
    val pending: Flow<String> = _pending.asSharedFlow()

    /** Soobshchaet o smene aktivnogo kluba. */
    fun announce(clubId: String = "active") {
        _pending.tryEmit(clubId)
        // Never suspends. With no collector the signal is lost, and if the one-slot buffer is full
        // it is dropped.
        _switched.tryEmit(Unit)
    }
}
