/*
 * Data shapes for the billing endpoints, encoded and decoded with kotlinx.serialization. They
 * cover the club's subscription, the plan catalogue, payment orders, the pay request and its
 * answer, promo checks, store purchase confirmations, saved cards and autopay. A field with a
 * default can be missing from the JSON and then takes that default. A field with no default must
 * be present, or decoding fails. Money amounts are Long values; only the optional dollar price and
 * the rate are Double.
 */
package uz.clubtime.data.remote.dto

import kotlinx.serialization.Serializable

/** The club's subscription; [expiresAt] is ISO-8601, empty when the club has no paid plan. */
@Serializable
data class SubscriptionDto(
    val planCode: String? = null,
    val planName: String? = null,
    val maxStations: Int = 0,
    val expiresAt: String = "",
    val isTrial: Boolean = false,
    val period: String? = null,
    val source: String? = null,
    val active: Boolean = false,
)

/**
 * One plan in the catalogue. If the server leaves out periodDays, it decodes as 30. If
 * googleProductId or priceUsd is missing, it decodes as null.
 */
@Serializable
data class PlanDto(
    val code: String,
    val name: String,
    val maxStations: Int = 0,
    val priceMonthly: Long = 0,
    val periodDays: Int = 30,
    val isLifetime: Boolean = false,
    val googleProductId: String? = null,
    val oneTimePrice: Long = 0,
    val priceUsd: Double? = null,
)

/**
 * The autopay, googlePlay and store flags are nullable with a null default. A flag missing from
 * the answer therefore stays null and can be told apart from an explicit false.
 */
@Serializable
data class PlansResponseDto(
    val plans: List<PlanDto> = emptyList(),
    val usdRate: Double? = null,
    val autopay: Boolean? = null,
    val googlePlay: Boolean? = null,
    val store: Boolean? = null,
)

/**
 * id, status, period, createdAt, planName and amount have no defaults. An order missing any of
 * them fails to decode, while the other fields fall back to null.
 */
@Serializable
data class PaymentOrderDto(
    val id: String,
    val status: String,
    val period: String,
    val createdAt: String,
    val planName: String,
    val amount: Long,
    val paidAt: String? = null,
    val source: String? = null,
    val promoCode: String? = null,
    val planCode: String? = null,
)

/**
 * Only planCode and period are required. The promo code and the expected amount may be null.
 */
@Serializable
data class PayRequestDto(
    val planCode: String,
    val period: String,
    val promoCode: String? = null,
    val expectedAmount: Long? = null,
)

/** Answer of `pay`: [test] means activated without payment; [pending] means an order already waits. */
@Serializable
data class PayResponseDto(
    val orderId: String,
    val amount: Long,
    val paymentUrl: String? = null,
    val pending: Boolean = false,
    val test: Boolean = false,
    val planCode: String? = null,
)

@Serializable
data class PromoCheckRequestDto(val code: String, val planCode: String, val period: String, val autopay: Boolean = false)

/**
 * Every field has a default. An empty JSON object therefore decodes as an invalid promo with no
 * code, zero discount, zero final amount and no bonus days.
 */
@Serializable
data class PromoCheckResponseDto(
    val code: String? = null,
    val valid: Boolean = false,
    val discount: Long = 0,
    val finalAmount: Long = 0,
    val bonusDays: Int = 0,
)

/**
 * Apple purchases are confirmed with the signed transaction alone. Google purchases, in
 * GoogleConfirmRequestDto below, need both the product id and the purchase token.
 */
@Serializable
data class AppleConfirmRequestDto(val signedTransaction: String)

@Serializable
data class GoogleConfirmRequestDto(val productId: String, val purchaseToken: String)

@Serializable
data class GoogleAccountDto(val accountId: String? = null)

@Serializable
data class ContactsDto(val telegram: String = "", val email: String = "")

@Serializable
data class CardDto(
    val id: String,
    val number: String,
    val brand: String,
    val expire: String,
    val isAutopay: Boolean = false,
)

@Serializable
data class CardAddRequestDto(val number: String, val expire: String)

/**
 * If the server leaves out phoneMask, it decodes as an empty string.
 */
@Serializable
data class CardAddResponseDto(val id: String, val phoneMask: String = "")

@Serializable
data class CardConfirmRequestDto(val otp: String)

/**
 * Every field has a default. An empty object decodes as disabled and inactive, with a zero amount,
 * no card, no next charge and no error.
 */
@Serializable
data class AutopayDto(
    val enabled: Boolean = false,
    val active: Boolean = false,
    val status: String? = null,
    val planCode: String? = null,
    val amount: Long = 0,
    val card: CardDto? = null,
    val nextChargeAt: String? = null,
    val lastError: String? = null,
)

/**
 * autoRenew defaults to true, so a request built without it asks for renewal. The promo code is
 * optional.
 */
@Serializable
data class AutopayEnableRequestDto(
    val planCode: String,
    val cardId: String,
    val autoRenew: Boolean = true,
    val promoCode: String? = null,
)

@Serializable
data class AutopayCardRequestDto(val cardId: String)

/** [status] is one of "paid", "pending", "failed", "skipped". */
@Serializable
data class ChargeResultDto(
    val status: String,
    val error: String? = null,
    val autopay: AutopayDto? = null,
)
