package uz.clubtime.data.billing

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Instant
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.AppleConfirmRequestDto
import uz.clubtime.data.remote.dto.GoogleConfirmRequestDto
import uz.clubtime.data.remote.dto.PayRequestDto
import uz.clubtime.data.remote.dto.PaymentOrderDto
import uz.clubtime.data.remote.dto.PlansResponseDto
import uz.clubtime.data.remote.dto.PromoCheckRequestDto
import uz.clubtime.data.remote.dto.PromoCheckResponseDto
import uz.clubtime.data.remote.dto.SubscriptionDto

/**
 * Client-side subscription cache + server refresh, and the purchase calls.
 *
 * The last fetched subscription is cached in [AppPreferences] and exposed
 * as [SubState] through [state].
 */
class SubscriptionManager(
    private val api: TimeClubApi,
    private val prefs: AppPreferences,
) {
    /**
     * State starts from the cached prefs so collectors see the last known subscription before any
     * network call.
     */
    private val _state = MutableStateFlow(fromPrefs())
    val state: StateFlow<SubState> = _state.asStateFlow()

    private fun fromPrefs(): SubState = SubState(
        planCode = prefs.subPlanCode,
        planName = prefs.subPlanName,
        maxStations = prefs.subMaxStations,
        expiresAt = prefs.subExpiresAt,
        isTrial = prefs.subIsTrial,
        period = prefs.subPeriod,
        source = prefs.subSource,
    )

    /** Re-emit [state] from prefs. */
    fun reset() { _state.value = fromPrefs() }

    /** Club switch: drop back to the cached state. */
    fun shutdown() = reset()

    /** Plan check on launch and on each return to the foreground. */
    suspend fun checkOnEntry() = refresh()

    suspend fun refresh() {
        // Any failure, including cancellation caught by runCatching, leaves the cached state
        // untouched.
        val dto = runCatching { api.getSubscription() }.getOrNull() ?: return
        applyDto(dto)
    }

    /** Stores the server's subscription in prefs and re-emits [state]. */
    private fun applyDto(dto: SubscriptionDto) {
        prefs.subPlanCode = dto.planCode
        prefs.subPlanName = dto.planName
        prefs.subMaxStations = dto.maxStations
        // An unparseable expiry leaves the previously stored millis in place, while the other
        // fields are overwritten.
        runCatching { Instant.parse(dto.expiresAt).toEpochMilliseconds() }
            .onSuccess { prefs.subExpiresAt = it }
        prefs.subIsTrial = dto.isTrial
        prefs.subPeriod = dto.period
        // A null source keeps the stored one rather than clearing it.
        dto.source?.let { prefs.subSource = it }
        // Trials never count as the pro plan, even while active.
        prefs.proPlan = dto.active && !dto.isTrial
        _state.value = fromPrefs()
    }

    /** Turn off the subscription on the server and apply the returned state.
     *  False on failure. */
    suspend fun cancel(): Boolean {
        // On failure nothing is written to prefs and state keeps its old value.
        val dto = runCatching { api.cancelSubscription() }.getOrNull() ?: return false
        applyDto(dto)
        return true
    }

    /** Confirm an App Store purchase on the backend, then refresh so [state]
     *  reflects access. False on any failure. */
    suspend fun confirmApple(signedTransaction: String): Boolean {
        // Refresh runs only after a successful confirm; its own failure does not change the
        // returned true.
        val ok = runCatching { api.appleConfirm(AppleConfirmRequestDto(signedTransaction)) }.isSuccess
        if (ok) refresh()
        return ok
    }

    /** Outcome of [confirmGoogle]: confirmed, a pending purchase, a purchase bound to
     *  another account, or a failed confirm. */
    enum class GoogleConfirm { OK, PENDING, OTHER_ACCOUNT, FAILED }

    /** Confirm a Google Play purchase on the backend, then refresh so [state] reflects
     *  access. Maps the server's `google:pending` / `google:other_account` errors to
     *  distinct [GoogleConfirm] codes. */
    suspend fun confirmGoogle(productId: String, purchaseToken: String): GoogleConfirm =
        try {
            api.googleConfirm(GoogleConfirmRequestDto(productId, purchaseToken))
            // A failed refresh is swallowed inside refresh, so OK means only that the confirm call
            // succeeded; state may still be stale.
            refresh()
            GoogleConfirm.OK
        } catch (e: CancellationException) {
            // Kotlin's CancellationException is this same java.util.concurrent type, so the
            // broader Exception catch below would otherwise turn cancellation into FAILED.
            throw e   // never swallow coroutine cancellation
        } catch (e: ClientRequestException) {
            // A 4xx: read the error code from the response body by substring.
            val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
            // Matching is by substring, so the pending check wins when a body contains both codes.
            when {
                "google:pending" in body -> GoogleConfirm.PENDING
                "google:other_account" in body -> GoogleConfirm.OTHER_ACCOUNT
                else -> GoogleConfirm.FAILED
            }
        } catch (e: Exception) {
            GoogleConfirm.FAILED
        }

    /** This user's Google account id from the server; null on failure. */
    suspend fun googleAccountId(): String? =
        runCatching { api.googleAccount().accountId }.getOrNull()

    /** Plan list from the server; null on failure. */
    suspend fun plans(): PlansResponseDto? = runCatching { api.getPlans() }.getOrNull()

    /** Cancel an order. True on success. */
    suspend fun cancelOrder(orderId: String): Boolean =
        runCatching { api.cancelOrder(orderId) }.isSuccess

    /** Payment history; null on failure. */
    suspend fun orders(): List<PaymentOrderDto>? = runCatching { api.getOrders() }.getOrNull()

    /**
     * Start a purchase. Returns what the UI should do.
     */
    suspend fun pay(
        planCode: String,
        lifetime: Boolean,
        promoCode: String? = null,
        expectedAmount: Long? = null,
    ): PayResult {
        val res = try {
            api.pay(
                PayRequestDto(
                    planCode = planCode,
                    period = if (lifetime) "LIFETIME" else "MONTHLY",
                    promoCode = promoCode?.takeIf { it.isNotBlank() },
                    expectedAmount = expectedAmount,
                ),
            )
        } catch (e: CancellationException) {
            // Rethrown so the generic Exception catch does not report cancellation as a payment
            // error.
            throw e   // never swallow coroutine cancellation
        } catch (e: ClientRequestException) {
            // A 409 carries an error code in the body; any other 4xx is a plain error.
            return if (e.response.status.value == 409) {
                // Reading the body can fail; the empty default keeps the 409 path going, so the
                // code lookup still yields a result instead of an Error.
                val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
                // Only the listed codes become Blocked; every other 409 code, including one that
                // could not be read, is reported as PriceChanged.
                when (val code = autopayErrorCode(409, body)) {
                    in CLICK_BLOCKING_CODES -> PayResult.Blocked(code)
                    else -> PayResult.PriceChanged
                }
            } else PayResult.Error(e.message ?: "payment failed")
        } catch (e: Exception) {
            // Network and parsing failures, and 4xx without a message, end here or above as Error.
            return PayResult.Error(e.message ?: "payment failed")
        }

        // Activated on the server already: nothing to open, just refresh the state.
        if (res.test) {
            // The test flag wins over any payment URL in the same response.
            refresh()
            return PayResult.Activated
        }

        // Neither pending nor new orders can proceed without a URL, so this check comes before the
        // pending branch.
        val url = res.paymentUrl ?: return PayResult.Error("no payment url")
        return if (res.pending) {
            // A missing plan code becomes an empty string rather than null.
            PayResult.AlreadyPending(url, res.orderId, res.amount, res.planCode.orEmpty())
        } else {
            PayResult.OpenUrl(url, res.orderId)
        }
    }

    sealed class PayResult {
        /** Open [url] to pay the order [orderId]. */
        data class OpenUrl(val url: String, val orderId: String) : PayResult()

        /**
         * The server reports an already pending order: [url]/[orderId]/[amount] belong
         * to that order and [planCode] is its plan.
         */
        data class AlreadyPending(
            val url: String,
            val orderId: String,
            val amount: Long,
            val planCode: String,
        ) : PayResult()

        /**
         * `/pay` 409 with one of [CLICK_BLOCKING_CODES]; [code] is that code.
         */
        data class Blocked(val code: String) : PayResult()

        /** `/pay` 409 with any other code. */
        data object PriceChanged : PayResult()

        /**
         * Activated on the server without a payment URL; [refresh] has already run.
         */
        data object Activated : PayResult()

        /**
         * Carries the exception message, or a fixed fallback text when there is none.
         */
        data class Error(val message: String) : PayResult()
    }

    /** Validate a promo code for the UI; null on failure. */
    suspend fun checkPromo(code: String, planCode: String, lifetime: Boolean, autopay: Boolean = false): PromoCheckResponseDto? =
        runCatching {
            // Only the code is trimmed; planCode is sent as given.
            api.checkPromo(
                PromoCheckRequestDto(
                    code = code.trim(),
                    planCode = planCode,
                    period = if (lifetime) "LIFETIME" else "MONTHLY",
                    autopay = autopay,
                ),
            )
        }.getOrNull()

    private companion object {
        /** 409 `/pay` codes reported as [PayResult.Blocked]. */
        val CLICK_BLOCKING_CODES = setOf(
            "already_lifetime",
            "payment_in_progress",
            "change_plan_disable_first",
        )
    }
}

/**
 * Гейт покупки: покупка в приложении разрешена на всех платформах, кроме iOS.
 */
fun purchaseUiAllowed(platform: String): Boolean = platform != "ios"
