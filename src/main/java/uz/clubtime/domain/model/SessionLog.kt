/*
 * Holds one recorded station session with its timing, plan, charges and payment method, and
 * derives the billable total from the stored charge fields.
 */
package uz.clubtime.domain.model

import kotlinx.datetime.Instant

data class SessionLog(
    val id: String,
    val stationId: String,
    val stationName: String,
    val category: String,
    val type: StationType?,
    val startedAt: Instant,
    val endedAt: Instant,
    val durationSec: Long,
    val pausedSec: Long,
    val plan: PlanType,
    val rate: Long,
    val timeCharge: Long,
    val barTotal: Long,
    val discount: Long,
    val payMethod: PayMethod,
    val voided: Boolean = false,
    val manual: Boolean = false,
    val recordedAt: Instant? = null,
    val rentalTotal: Long = 0,
    val laps: List<Checkpoint> = emptyList(),
    val segments: List<SessionSegment> = emptyList(),
    // Ijara jihozlari qatorlari.
    val rentals: List<RentalLine> = emptyList(),
    val sessionUid: String = ""
) {
    /**
     * Adds time, bar and rental charges, so 5000 + 2000 + 1000 gives 8000; a voided log always
     * yields 0 regardless of those fields.
     */
    val total: Long
        get() = if (voided) 0L else timeCharge + barTotal + rentalTotal
}
