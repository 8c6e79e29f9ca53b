package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/** Input for creating a reservation (has no id/status/sessionId — those are assigned). */
data class ReservationDraft(
    val stationId: String,
    val customerName: String,
    val phone: String? = null,
    val note: String = "",
    val startsAt: Instant,
    /** Minutes; ≤ 0 = open-ended ("kun bo'yi"). */
    val durationMin: Int = 0,
    /** Optional client uid the saved reservation will carry. */
    val clientUid: String? = null,
)
