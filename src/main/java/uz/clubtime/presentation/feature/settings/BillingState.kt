package uz.clubtime.presentation.feature.settings

import uz.clubtime.data.billing.SubState
import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.ChargeResultDto
import uz.clubtime.data.remote.dto.ContactsDto
import uz.clubtime.data.remote.dto.PaymentOrderDto
import uz.clubtime.data.remote.dto.PlanDto
import uz.clubtime.data.remote.dto.PromoCheckResponseDto

/**
 * Immutable screen state for billing settings; each change is a copy, and the derived getters
 * below are recomputed from the fields on every read.
 */
data class BillingState(
    val sub: SubState,
    /** Прайс-лист. */
    val plans: List<PlanDto> = emptyList(),
    /** Курс USD. */
    val usdRate: Double = 0.0,
    val contacts: ContactsDto? = null,
    /** Код выбранного плана. */
    val selectedCode: String? = null,
    val loaded: Boolean = false,

    val promoInput: String = "",
    val promoResult: PromoCheckResponseDto? = null,
    val promoBusy: Boolean = false,

    // ---- Apple ----
    val appleBusy: Boolean = false,
    val appleDone: Boolean = false,
    val appleNotice: AppleNotice? = null,
    /** sku → локализованная цена из StoreKit. */
    val applePrices: Map<String, String> = emptyMap(),
    val appleError: String? = null,
    val cancelBusy: Boolean = false,

    // ---- История оплат ----
    val orders: List<PaymentOrderDto> = emptyList(),
    val ordersLoading: Boolean = false,

    // ---- Автооплата ----
    /** Предложена ли автооплата. */
    val autopayOffered: Boolean = false,
    /** Режим выбора оплаты. */
    val payMode: PayMode = PayMode.AUTO,
    val autopay: AutopayDto? = null,
    val autopayBusy: Boolean = false,
    val autopayError: String? = null,
    /** Результат последнего списания автооплаты. */
    val autopayCharge: ChargeResultDto? = null,

    // ---- Google Play ----
    /** true — оплата через Google Play. */
    val googlePlay: Boolean = false,
    val store: Boolean = true,
    /** productId → локализованная цена из Play Billing. */
    val playPrices: Map<String, String> = emptyMap(),
    /** Страна ценников Play. */
    val playCountry: String? = null,
    /** Идентификатор аккаунта Google. */
    val googleAccountId: String? = null,
) {
    /**
     * Null when no code is selected or the code matches no loaded plan; with duplicate codes the
     * first plan in list order wins.
     */
    val selectedPlan: PlanDto? get() = plans.firstOrNull { it.code == selectedCode }
    /**
     * False when no plan is selected, so a missing selection never counts as lifetime.
     */
    val selectedIsLifetime: Boolean get() = selectedPlan?.isLifetime ?: false
    /**
     * A null autopay record reads as off.
     */
    val autopayOn: Boolean get() = autopay?.enabled ?: false

    /** Оплата через Google Play и цены Play загружены. */
    val playReady: Boolean get() = googlePlay && playPrices.isNotEmpty()

    /** Цена плана из Play Billing; null, если её нет. */
    fun playPrice(plan: PlanDto?): String? = plan?.googleProductId?.let { playPrices[it] }

    /** Play готов, а страна ценников известна и отличается от UZ. */
    val playForeign: Boolean get() = playReady && playCountry != null && playCountry != "UZ"
}
