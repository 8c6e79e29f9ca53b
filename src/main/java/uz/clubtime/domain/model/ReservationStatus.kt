package uz.clubtime.domain.model

/**
 * Lifecycle of a reservation.
 *  - [ACTIVE]: held for its time slot.
 *  - [ARRIVED]: the guest checked in ([Reservation.sessionId]).
 *  - [NO_SHOW]: staff marked the guest never came; the seat is free again.
 *  - [CANCELLED]: released without the guest playing.
 */
enum class ReservationStatus {
    /**
     * Names are matched exactly by fromWire, so renaming a constant turns stored values into
     * ACTIVE.
     */
    ACTIVE, ARRIVED, NO_SHOW, CANCELLED;

    /** An open (non-terminal) reservation still occupies its time window. */
    val isOpen get() = this == ACTIVE || this == ARRIVED

    /**
     * An unknown or misspelled status becomes ACTIVE, which is open and keeps occupying the
     * window.
     */
    companion object {
        /** Parses a status by name; unknown values fall back to [ACTIVE]. */
        fun fromWire(s: String) = entries.firstOrNull { it.name == s } ?: ACTIVE
    }
}
