@file:JvmName("LimitPowerOffKt")

package uz.clubtime.presentation.feature.stations

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import kotlin.time.DurationUnit
import kotlin.time.toDuration

// Секунды до первого момента, когда [effectiveState] станции станет OVER, в пределах [horizonSec].
// null — если лимита нет, сессия уже OVER или на паузе, либо лимит дальше горизонта.
// Момент ищется дихотомией по [effectiveState].
fun secondsToLimit(
    station: Station,
    now: Instant,
    horizonSec: Long = 86_400L,
): Long? {
    val cap = station.session?.cap ?: return null
    if (cap.type == CapType.NONE) return null
    if (effectiveState(station, now) in setOf(SessionState.OVER, SessionState.PAUSED)) return null
    // If the session is not OVER even at the horizon, there is nothing to search. This also gives
    // the upper bound for the search.
    if (!secondsToLimitOver(station, now, horizonSec)) return null
    // OVER наступает в промежутке (lo, hi].
    var lo = 0L
    var hi = horizonSec
    // Invariant: not OVER at lo (checked above for 0) and OVER at hi. The loop stops when hi = lo
    // + 1, so the result is whole seconds; for 86400 it takes about 17 steps.
    while (hi - lo > 1) {
        val mid = (lo + hi) / 2
        if (secondsToLimitOver(station, now, mid)) hi = mid else lo = mid
    }
    return hi
}

private fun secondsToLimitOver(station: Station, now: Instant, t: Long): Boolean =
    effectiveState(station, now + t.toDuration(DurationUnit.SECONDS)) == SessionState.OVER
