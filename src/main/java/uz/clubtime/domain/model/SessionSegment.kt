package uz.clubtime.domain.model

import kotlinx.serialization.Serializable

/**
 * One leg of a session that was transferred between stations. Times are epoch seconds;
 * [endedAt] is null for the open (current) leg. [pausedAtStart] is the session's paused total
 * when the leg began; [playedSec] is stamped when the leg closes.
 */
@Serializable
data class SessionSegment(
    val stationId: String,
    val stationName: String,
    val rateHourly: Long,
    val startedAt: Long,
    val endedAt: Long? = null,
    val charge: Long = 0,
    val pausedAtStart: Long = 0,
    val playedSec: Long? = null,
)
