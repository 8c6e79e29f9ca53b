package uz.clubtime.domain.usecase

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.SessionSegment
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.playedSecondsAt

/**
 * What finished before the session's current segment (everything but the last),
 * and their summed charge.
 */
val Session.priorSegments: List<SessionSegment>
    get() = if (segments.isEmpty()) emptyList() else segments.dropLast(1)

/**
 * Sums only the closed segments; the open one is priced separately so its charge is not counted
 * twice.
 */
val Session.priorCharge: Long
    get() = priorSegments.sumOf { it.charge }

/** Wall instant the current segment's timer started. */
fun Session.currentSegmentStart(): Instant =
    segments.lastOrNull()?.startedAt?.let { Instant.fromEpochSeconds(it) } ?: startedAt

/** Active seconds of just the current segment. */
fun Session.currentSegmentPlayedSecondsAt(now: Instant): Long {
    // With no segments the whole session is the current segment, so the session-level played time
    // is used.
    val last = segments.lastOrNull() ?: return playedSecondsAt(now)
    return last.playedSecondsAt(this, now)
}

/**
 * Seconds a closed segment is logged as: its stamped [SessionSegment.playedSec],
 * or its elapsed span as a fallback.
 */
val SessionSegment.loggedSeconds: Long
    get() = playedSec ?: ((endedAt ?: startedAt) - startedAt).coerceAtLeast(0)

/**
 * Seconds this segment has actually played at [now]. A closed segment keeps its
 * stamped [SessionSegment.playedSec]; the open one = wall-so-far minus the pauses
 * it overlapped.
 */
fun SessionSegment.playedSecondsAt(session: Session, now: Instant): Long = when {
    playedSec != null -> playedSec!!
    endedAt != null -> (endedAt!! - startedAt).coerceAtLeast(0)
    else -> {
        // While paused the clock stops at the pause instant, so time after it is not counted as
        // play.
        val end = (session.pausedAt ?: now).epochSeconds
        // The session's pause total minus what had accrued when this segment began gives the
        // pauses inside it; e.g. 300 now and 120 at start leaves 180.
        val pausedInSeg = (session.pausedSeconds - pausedAtStart).coerceAtLeast(0)
        (end - startedAt - pausedInSeg).coerceAtLeast(0)
    }
}

/**
 * Apportion the net game revenue [netGame] across a session's segments by their
 * gross charge. The last share takes the rounding remainder so the parts always
 * sum to [netGame]; the segment on [station] carries its category, other
 * segments a blank. With no segments it's a single share on [station].
 */
fun gameShares(station: Station, segments: List<SessionSegment>, grossGame: Long, netGame: Long): List<GameShare> {
    // A zero gross would divide by zero below, so everything goes to one share on the station.
    if (segments.isEmpty() || grossGame <= 0) {
        return listOf(GameShare(station.id, station.name, station.category, netGame))
    }
    var given = 0L
    // Earlier shares round down; e.g. net 100 over charges 1 and 2 gives 33 then 67.
    return segments.mapIndexed { i, seg ->
        val part = if (i == segments.lastIndex) (netGame - given).coerceAtLeast(0)
        else (netGame * seg.charge / grossGame).coerceAtLeast(0)
        given += part
        GameShare(seg.stationId, seg.stationName,
            if (seg.stationId == station.id) station.category else "", part)
    }
}
