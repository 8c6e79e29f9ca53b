package uz.clubtime.domain.model

/** Tarif narxi hisobi: asos summa, chegirma va jami. */
data class PlanPrice(
    val baseAmount: Long,
    val discountAmount: Long,
    val finalAmount: Long,
    val promoCode: String?,
    val bonusDays: Int,
) {
    /**
     * True whenever a code is present, even with zero discount and zero bonus days.
     */
    val promoApplied: Boolean get() = promoCode != null
    val isMoneyOff: Boolean get() = discountAmount > 0
    val isBonusDays: Boolean get() = bonusDays > 0
}
