package uz.clubtime.domain.model

/** Promo tekshiruv natijasi. */
data class PromoOutcome(
    val code: String,
    val valid: Boolean,
    val discount: Long = 0L,
    val finalAmount: Long = 0L,
    val bonusDays: Int = 0,
)
