/*
 * Holds one station's session state and derives effective play time by subtracting accumulated
 * pause seconds, freezing the count at the pause instant while paused.
 */
package uz.clubtime.domain.model

import kotlinx.datetime.Instant

data class Session(
    val stationId: String,
    val startedAt: Instant,
    val plan: PlanType,
    val cap: Cap? = null,
    val barTab: List<BarLine> = emptyList(),
    val pausedSeconds: Long = 0,
    val pausedAt: Instant? = null,
    val discount: Long = 0,
    val carriedCharge: Long = 0,
    val rateChangedAt: Instant? = null,
    val pausedSecondsAtChange: Long = 0,
    val timeEdited: Boolean = false,
    val uid: String = "",
    val rentals: List<RentalLine> = emptyList(),
    val laps: List<Checkpoint> = emptyList(),
    val segments: List<SessionSegment> = emptyList(),
    val pauses: List<PauseSpan> = emptyList(),
)

/**
 * Effective play duration at [now]. Anchors on `pausedAt` when paused so
 * the value freezes during pauses.
 */
fun Session.playedSecondsAt(now: Instant): Long {
    /**
     * Whole epoch seconds are used, so sub-second parts are dropped; e.g. start 1000, pausedAt
     * 1600, pausedSeconds 100 gives 500 regardless of now.
     */
    val endAt = pausedAt ?: now
    /**
     * A negative difference clamps to 0.
     */
    return (endAt.epochSeconds - startedAt.epochSeconds - pausedSeconds)
        .coerceAtLeast(0L)
}
