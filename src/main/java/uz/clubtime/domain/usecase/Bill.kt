package uz.clubtime.domain.usecase

/**
 * Bill breakdown for the session: time, bar orders, prepaid rentals, discount.
 * [currentCharge] = what's due now (time charge accrued beyond [priorCharge]);
 * [total] = final bill.
 */
data class Bill(
    val timeCharge: Long,
    val barTotal: Long,
    val discount: Long = 0,
    val rentalTotal: Long = 0,
    /** Charge as of the last pause — excluded from the current charge. */
    val priorCharge: Long = 0,
) {
    /** What's due now: time that accrued since the last pause, never negative. */
    val currentCharge: Long get() = (timeCharge - priorCharge).coerceAtLeast(0)

    /** Effective discount, never exceeding the time charge. */
    val effectiveDiscount: Long get() = discount.coerceIn(0, timeCharge)

    /** Decomposition of the bill (time + bar + rentals). */
    val subtotal: Long get() = timeCharge + barTotal + rentalTotal

    /** Final bill = [subtotal] minus the discount. */
    val total: Long get() = subtotal - effectiveDiscount
}
