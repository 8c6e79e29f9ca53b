package uz.clubtime.presentation.feature.settings

import kotlinx.datetime.Clock
import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.ChargeResultDto
import uz.clubtime.data.remote.dto.PlanDto
import uz.clubtime.data.remote.dto.PromoCheckResponseDto

/** Auto-pay screen state: plans, linked cards, current autopay + the inline OTP card flow. */
data class AutopayUiState(
    val plans: List<PlanDto> = emptyList(),
    val cards: List<CardDto> = emptyList(),
    val cardsLoaded: Boolean = false,
    val selectedCardId: String? = null,
    val autopay: AutopayDto? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val cardStep: CardStep = CardStep.FORM,
    val number: String = "",
    val expire: String = "",     // MMYY
    val pendingCardId: String? = null,
    val phoneMasked: String = "",
    val otpInput: String = "",
    val resendSeconds: Int = 0,
    val charge: ChargeResultDto? = null,
    val cardAdded: CardDto? = null,   // card just linked through the inline flow
    val autoAddPlanPending: String? = null,
    // promotion state. The applied promo rides on `promoResult.code`.
    val promoInput: String = "",
    val promoResult: PromoCheckResponseDto? = null,
    val promoBusy: Boolean = false,
    val promoPlan: String? = null,
    val promoSeed: String? = null,
    val subPlanCode: String? = null,
    val subExpiresAt: Long = 0L,
    val subPaid: Boolean = false,
) {
    val numberComplete: Boolean get() = number.length == 16
    /**
     * The length check runs first, so the month check only sees a full MMYY value.
     */
    val expireComplete: Boolean get() = expire.length == 4 && expireMonthValid(expire)
    val canSubmitCard: Boolean get() = numberComplete && expireComplete && !busy
    /**
     * The OTP is only accepted after card submission produced a pending card id.
     */
    val canConfirmOtp: Boolean get() = otpInput.length == 6 && !busy && pendingCardId != null
    /**
     * Date the autopay debit is scheduled for: one day before the paid
     * subscription of this plan expires. Null when the plan isn't the paid
     * current subscription.
     */
    fun scheduledAt(plan: PlanDto?): Long? {
        // All three must hold, so a paid subscription on another plan gives no schedule.
        val pay = plan != null && subPaid && subPlanCode == plan.code
        if (!pay) return null
        // Null when the scheduled time is no more than 5 minutes away.
        val at = subExpiresAt - 86_400_000L
        val now = Clock.System.now().toEpochMilliseconds()
        // Example: with expiry 3 days from now, the debit is 2 days from now and is returned. If
        // expiry is 1 day plus 4 minutes away, the gap is 4 minutes and the result is null.
        return if (at - now > 300_000L) at else null
    }
    /** Plan with the given code, or null. */
    fun planOf(code: String?): PlanDto? = plans.firstOrNull { it.code == code }
    /** The checked promo that will be applied on activation, or null. */
    val appliedPromo: String? get() = promoResult?.takeIf { it.valid }?.code
    /** First-charge estimate: the promo's final amount when a valid discount applies, plan price otherwise. */
    fun firstChargeOf(plan: PlanDto?): Long? = plan?.let {
        // A valid promo with a zero discount does not count here, so the plan's monthly price is
        // used instead. Without a price or promo amount the result is null.
        promoResult?.takeIf { p -> p.valid && p.discount > 0 }?.finalAmount ?: it.priceMonthly
    }
}
