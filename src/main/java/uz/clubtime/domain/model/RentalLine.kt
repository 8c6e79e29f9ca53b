package uz.clubtime.domain.model

import kotlinx.serialization.Serializable

/**
 * Name and hourly rate are copied when the line is created, so later price or catalogue edits do
 * not change an open or closed rental.
 */
@Serializable
data class RentalLine(
    val id: String,
    val itemId: String,
    val name: String,        // snapshot
    val qty: Int,
    val rateHourly: Long,    // сум/час на единицу — снапшот
    val startedAt: Long,
    val endedAt: Long? = null,
    /** Сколько секунд пауза стола «съела» из этой аренды к моменту её начала. */
    val pausedSecondsAtStart: Long = 0,
    val chargedSeconds: Long? = null,
) {
    /**
     * A line stays open until endedAt is set; null means still running.
     */
    val isOpen: Boolean get() = endedAt == null
}
