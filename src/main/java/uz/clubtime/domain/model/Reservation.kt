package uz.clubtime.domain.model

import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant

/**
 * A reservation of a station for a customer.
 *
 * [durationMin] ≤ 0 means an open-ended block: the hold runs until cancelled/arrived.
 */
data class Reservation(
    val id: String,
    val stationId: String,
    val customerName: String,
    val phone: String? = null,
    val note: String = "",
    val startsAt: Instant,
    /** Minutes; ≤ 0 = "kun bo'yi" (open-ended until cancelled/arrived). */
    val durationMin: Int = 120,
    val status: ReservationStatus = ReservationStatus.ACTIVE,
    /** The session the guest was seated in once checked in. */
    val sessionId: String? = null,
    val createdAt: Instant = startsAt,
) {
    /** Open-ended ("kun bo'yi") reservations hold the seat until released. */
    val isOpenEnded: Boolean get() = durationMin <= 0

    /** End of the hold; open-ended holds use the [OPEN_ENDED_MIN] horizon. */
    val endsAt: Instant
        get() = startsAt + (if (isOpenEnded) OPEN_ENDED_MIN else durationMin).minutes

    /**
     * Open-ended holds get a fixed 12-hour end so overlap checks still have a finite window: an
     * open-ended hold starting at 18:00 ends at 06:00 next day. A 90-minute hold starting at 18:00
     * ends at 19:30. Changing this horizon shifts every open-ended endsAt.
     */
    companion object {
        /** Horizon applied to open-ended ("kun bo'yi") holds: 12h. */
        const val OPEN_ENDED_MIN = 12 * 60
    }
}
