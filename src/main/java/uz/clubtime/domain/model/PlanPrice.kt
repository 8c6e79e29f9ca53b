package uz.clubtime.domain.model

/** Tarif narxi hisobi: asos summa, chegirma va jami. */
data class PlanPrice(
    val base: Long,
    val discount: Long,
    val total: Long,
    val promoCode: String?,
    val bonusDays: Int,
) {
    /**
     * True whenever a code is present, even with zero discount and zero bonus days.
     */
    val promoApplied: Boolean get() = promoCode != null
    val isMoneyOff: Boolean get() = discount > 0
    val isBonusDays: Boolean get() = bonusDays > 0
}
