package uz.clubtime.core.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs

/**
 * Tracks whether the device clock has drifted far enough from the server's
 * that times shown on screen are unreliable.
 */
object ClockGuard {

    // Any device–server disagreement bigger than this counts as a wrong clock.
    const val MAX_SKEW_MS = 60L * 60_000L

    // How far the device clock may lag behind the known floor before it is flagged.
    private const val OFFLINE_BEHIND_MS = 60L * 60_000L

    private val _skewMs = MutableStateFlow<Long?>(null)

    /** `null` = no server reading seen yet. */
    val skewMs: StateFlow<Long?> = _skewMs.asStateFlow()

    /** True only once we have an actual reading AND it's clearly off. */
    val isWrong: Boolean
        get() = _skewMs.value?.let { abs(it) > MAX_SKEW_MS } ?: false

    /** Records the skew between the device clock and a server timestamp. */
    fun onServerTime(serverEpochMs: Long, deviceEpochMs: Long) {
        // Positive means the device is ahead, e.g. device 10:00:00 and server 09:30:00 give
        // +1,800,000 ms.
        _skewMs.value = deviceEpochMs - serverEpochMs
    }

    /**
     * Without a server reading: if the device clock is far *behind* a floor
     * time that was already reached, the clock must have been set back.
     * Only the backward direction is checked.
     */
    fun checkOffline(deviceEpochMs: Long, floorMs: Long) {
        // A floor of zero or less means no reached time is known, so nothing is checked.
        if (floorMs <= 0L) return
        val behindBy = floorMs - deviceEpochMs
        // Stored negated to match onServerTime's sign: device behind reads negative. A floor 2 h
        // ahead of the device gives -7,200,000. Within the hour the existing reading is kept.
        if (behindBy > OFFLINE_BEHIND_MS) _skewMs.value = -behindBy
    }

    /** Back to "unknown", not "wrong". */
    fun reset() { _skewMs.value = null }
}
