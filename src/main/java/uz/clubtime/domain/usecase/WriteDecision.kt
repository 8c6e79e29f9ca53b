package uz.clubtime.domain.usecase

/** Sho'ba natijasi: yozish ruxsatmi yoki qaysi sabab bilan rad etilgan. */
sealed interface WriteDecision {
    data object Allowed : WriteDecision
    data object ShiftClosed : WriteDecision
    data object SubscriptionExpired : WriteDecision
    /**
     * Carries the limit so a rejection can report which maximum was hit.
     */
    data class StationLimitReached(val max: Int) : WriteDecision
}
