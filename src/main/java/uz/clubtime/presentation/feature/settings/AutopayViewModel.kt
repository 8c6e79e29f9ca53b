/*
 * Turns AutopayEvent values into AutopayUiState changes, launching network work in viewModelScope
 * through AutopayRepository for cards, autopay and charges, and through SubscriptionManager for
 * plans, subscription status and promo checks. Load seeds the promo fields and then runs load(),
 * which ends in reloadCards(). The busy flag blocks overlapping card and enable operations; each
 * branch that sets it clears it on failure or through reloadCards() or enable(). The resendJob and
 * pollJob fields hold the two background loops, and each is cancelled before it is restarted. A
 * demo start route replaces all network loading with fixed data.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uz.clubtime.core.analytics.Analytics
import uz.clubtime.core.util.diagStartRoute
import uz.clubtime.data.billing.AutopayOutcome
import uz.clubtime.data.billing.AutopayRepository
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.PlanDto
import uz.clubtime.data.remote.dto.PromoCheckResponseDto
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * Автоплатёж: каталог планов, карты Paylov, подключение автоплатежа и промокоды.
 */
class AutopayViewModel(
    internal val repo: AutopayRepository,
    private val manager: SubscriptionManager,
) : MviViewModel<AutopayUiState, AutopayEvent>(AutopayUiState()) {

    private companion object {
        /** «Отправить код повторно» блокируется на минуту. */
        const val RESEND_SECONDS = 60

        /**
         * load() compares the uppercased diagStartRoute() against this set; on a match it fills
         * the state from demoState() and makes no network calls.
         */
        val DEMO_ROUTES = setOf("AUTOPAYCARDSDEMO", "ADDCARDDEMO", "CARDOTPDEMO", "MYCARDSDEMO")
    }

    /**
     * Countdown started by startResendTimer; cancelled when a card is confirmed, on BackToForm, on
     * ResetAddCard, on restart and in onCleared.
     */
    private var resendJob: Job? = null
    /**
     * Activation poll from pollUntilActivated; a new poll cancels the previous one.
     */
    private var pollJob: Job? = null

    /**
     * Guards and field edits run synchronously here; repository calls are launched as coroutines,
     * and their results come back through setState.
     */
    override fun onEvent(event: AutopayEvent) {
        when (event) {
            is AutopayEvent.Load -> {
                val plan = event.planCode
                // The promo is trimmed, uppercased and cut to 32 characters, and a null promo
                // becomes "". For example, " promo20 " becomes "PROMO20".
                val seed = event.promo?.trim()?.uppercase()?.take(32).orEmpty()
                // Promo state is reset only for a new plan, or for a non-blank seed that differs
                // from the last one. A repeated Load with the same plan and seed keeps what the
                // user typed and the last check result.
                if (plan != null &&
                    (plan != current.promoPlan ||
                        (seed.isNotBlank() && seed != current.promoSeed))
                ) {
                    setState {
                        copy(
                            autoAddPlanPending = null,
                            promoInput = seed,
                            promoResult = null,
                            promoBusy = false,
                            promoPlan = plan,
                            promoSeed = seed,
                        )
                    }
                    // applyPromo takes its code from current.promoInput, which the copy above has
                    // just set to the seed.
                    if (seed.isNotBlank()) applyPromo(plan)
                }
                // Loading runs on every Load, whether or not the promo was reset.
                viewModelScope.launch { load() }
            }
            is AutopayEvent.SelectCard -> setState { copy(selectedCardId = event.id) }
            is AutopayEvent.SetNumber -> setState { copy(number = event.text.filter(Char::isDigit).take(16), error = null) }
            is AutopayEvent.SetExpire -> setState { copy(expire = event.text.filter(Char::isDigit).take(4), error = null) }

            // Both events post the same card data. Each needs a complete number and expiry and no
            // operation in flight, and ResendCode also waits for the countdown to reach 0.
            AutopayEvent.SubmitCard, AutopayEvent.ResendCode -> {
                val st = current
                if (!st.numberComplete || !st.expireComplete || st.busy) return
                if (event == AutopayEvent.ResendCode && st.resendSeconds > 0) return
                setState { copy(busy = true, error = null) }
                // submitCard receives the snapshot taken before busy was set.
                viewModelScope.launch { submitCard(st) }
            }

            is AutopayEvent.SetOtp -> setState { copy(otpInput = event.text.filter(Char::isDigit).take(6), error = null) }

            is AutopayEvent.ConfirmOtp -> {
                val st = current
                // Confirmation needs a card waiting for its code; without one the event is
                // ignored.
                val pending = st.pendingCardId ?: return
                if (!st.canConfirmOtp) return
                setState { copy(busy = true, error = null) }
                viewModelScope.launch {
                    // On failure only busy, error and the typed code change, so the user stays on
                    // the code step and can retry.
                    when (val r = repo.confirmCard(pending, st.otpInput)) {
                        is AutopayOutcome.Ok -> {
                            val card = r.value
                            resendJob?.cancel()
                            // The confirmed card goes first and any older entry with the same id
                            // is dropped, so cards [A, B] with B confirmed become [B, A]. The form
                            // is cleared, and cardAdded stays set until ConsumeCardAdded.
                            setState {
                                copy(
                                    busy = false,
                                    cards = listOf(card) + cards.filterNot { it.id == card.id },
                                    selectedCardId = card.id,
                                    cardStep = CardStep.FORM,
                                    number = "",
                                    expire = "",
                                    pendingCardId = null,
                                    otpInput = "",
                                    phoneMasked = "",
                                    resendSeconds = 0,
                                    cardAdded = card,
                                )
                            }
                        }
                        is AutopayOutcome.Failure -> setState { copy(busy = false, error = r.code, otpInput = "") }
                    }
                }
            }

            is AutopayEvent.Enable -> {
                // Without a selected card, Enable is ignored silently.
                val cardId = current.selectedCardId ?: return
                if (current.busy) return
                setState { copy(busy = true, error = null) }
                // enable() clears busy on both of its outcomes.
                viewModelScope.launch { enable(event.planCode, cardId) }
            }

            is AutopayEvent.MakeAutopayCard -> {
                if (current.busy) return
                setState { copy(busy = true, error = null) }
                viewModelScope.launch {
                    // On success busy stays set until reloadCards() refreshes the list and clears
                    // it.
                    when (val r = repo.changeCard(event.cardId)) {
                        is AutopayOutcome.Ok -> {
                            setState { copy(autopay = r.value) }
                            reloadCards()
                        }
                        is AutopayOutcome.Failure -> setState { copy(busy = false, error = r.code) }
                    }
                }
            }

            is AutopayEvent.DeleteCard -> {
                if (current.busy) return
                setState { copy(busy = true, error = null) }
                viewModelScope.launch {
                    // After a delete, reloadCards() picks a new selection if the deleted card was
                    // selected.
                    when (val r = repo.deleteCard(event.cardId)) {
                        is AutopayOutcome.Ok -> reloadCards()
                        is AutopayOutcome.Failure -> setState { copy(busy = false, error = r.code) }
                    }
                }
            }

            // Returns to the form but keeps number and expire, so the user can correct them;
            // ResetAddCard below also clears them and the masked phone.
            AutopayEvent.BackToForm -> {
                resendJob?.cancel()
                setState {
                    copy(
                        cardStep = CardStep.FORM, otpInput = "", pendingCardId = null,
                        resendSeconds = 0, error = null,
                    )
                }
            }
            AutopayEvent.ResetAddCard -> {
                resendJob?.cancel()
                setState {
                    copy(
                        cardStep = CardStep.FORM, number = "", expire = "",
                        pendingCardId = null, otpInput = "", phoneMasked = "",
                        resendSeconds = 0, error = null,
                    )
                }
            }
            AutopayEvent.DismissError -> setState { copy(error = null) }
            AutopayEvent.DismissCharge -> setState { copy(charge = null) }
            AutopayEvent.ConsumeCardAdded -> setState { copy(cardAdded = null) }
            is AutopayEvent.AutoAddOpened -> setState { copy(autoAddPlanPending = event.planCode) }
            // Only the pending auto-add plan is dropped; the card and promo fields stay.
            AutopayEvent.LeaveFlow ->
                setState { copy(autoAddPlanPending = null) }
            is AutopayEvent.SetPromoInput ->
                setState {
                    copy(
                        promoInput = event.text.uppercase().filterNot(Char::isWhitespace).take(32),
                        promoResult = null,
                        error = null,
                    )
                }
            is AutopayEvent.ApplyPromo -> applyPromo(event.planCode)
        }
    }

    private suspend fun load() {
        val demo = diagStartRoute().uppercase()
        if (demo in DEMO_ROUTES) {
            setState { demoState(this, demo) }
            return
        }
        // Reads the current subscription snapshot without refreshing it. subPaid is true only for
        // a subscription that is neither trial nor lifetime and has a positive expiresAt.
        val sub = manager.state.value
        setState {
            copy(
                subPlanCode = sub.planCode,
                subExpiresAt = sub.expiresAt,
                subPaid = !sub.isTrial && !sub.isLifetime && sub.expiresAt > 0,
            )
        }
        // Планы — из общего сабскрипшн-менеджера…
        manager.plans()?.plans?.let { p -> setState { copy(plans = p) } }
        // …состояние автоплатежа; при ошибке оставляем прежнее.
        (repo.state() as? AutopayOutcome.Ok)?.let { r -> setState { copy(autopay = r.value) } }
        reloadCards()
    }

    /**
     * Keeps the selected card if it is still listed, otherwise picks the autopay card, then the
     * first card, and null for an empty list. For example, if selected c3 is deleted and the list
     * is [c1, c2 autopay], c2 is chosen. A failure still sets cardsLoaded, so the UI does not wait
     * forever.
     */
    private suspend fun reloadCards() {
        when (val r = repo.cards()) {
            is AutopayOutcome.Ok -> setState {
                val keep = selectedCardId?.takeIf { id -> r.value.any { it.id == id } }
                copy(
                    cards = r.value,
                    cardsLoaded = true,
                    selectedCardId = keep
                        ?: r.value.firstOrNull { it.isAutopay }?.id
                        ?: r.value.firstOrNull()?.id,
                    busy = false,
                )
            }
            is AutopayOutcome.Failure -> setState { copy(cardsLoaded = true, busy = false, error = r.code) }
        }
    }

    private suspend fun enable(planCode: String, cardId: String) {
        // Expiry before the charge; the poll treats any later expiry as proof of activation.
        val before = manager.state.value.expiresAt
        // amount is null when the plan is unknown or has no first charge, and it is passed to
        // analytics as is.
        val amount = current.firstChargeOf(current.planOf(planCode))?.toDouble()
        Analytics.beginCheckout("paylov", planCode, amount, "UZS")

        val promo = current.appliedPromo
        when (val r = repo.enable(planCode, cardId, promo)) {
            is AutopayOutcome.Ok -> {
                // Покупку фиксируем сразу при paid; при pending — опрашиваем до реальной активации.
                if (r.value.status == "paid") {
                    // A failed refresh is swallowed; the paid charge is still recorded.
                    runCatching { manager.refresh() }
                    Analytics.purchase("paylov", planCode, amount, "UZS")
                }
                // Промокод считается использованным, если списание не failed;
                // ошибка promo* сбрасывает результат проверки промокода.
                val promoAccepted = r.value.status != "failed"
                // For example, status "failed" with an error starting with "promo" keeps the typed
                // code but drops its check result, while status "pending" clears both.
                val promoRejected = r.value.error.orEmpty().startsWith("promo")
                setState {
                    copy(
                        busy = false,
                        autopay = r.value.autopay,
                        charge = r.value,
                        promoInput = if (promoAccepted) "" else promoInput,
                        promoResult = if (promoAccepted || promoRejected) null else promoResult,
                    )
                }
                // Only "pending" starts polling; "paid" was handled above and other statuses stop
                // here.
                if (r.value.status == "pending") pollUntilActivated(before, planCode, amount)
            }
            is AutopayOutcome.Failure -> {
                setState {
                    copy(
                        busy = false,
                        error = r.code,
                        // При ошибке promo* результат проверки промокода сбрасывается.
                        promoResult = if (r.code.startsWith("promo")) null else promoResult,
                    )
                }
            }
        }
    }

    /**
     * Refreshes the subscription every 5 seconds, 24 times, which is 120 seconds. The first
     * refresh whose expiry is later than before logs the purchase, reloads the autopay state and
     * marks the charge paid. If none is, the loop ends with the charge left unchanged.
     */
    private fun pollUntilActivated(before: Long, planCode: String, amount: Double?) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            repeat(24) { // ~2 минуты
                delay(5_000)
                runCatching { manager.refresh() }
                if (manager.state.value.expiresAt > before) {
                    Analytics.purchase("paylov", planCode, amount, "UZS")
                    (repo.state() as? AutopayOutcome.Ok)?.let { r ->
                        setState { copy(autopay = r.value) }
                    }
                    // If DismissCharge has already cleared the charge, it stays null.
                    setState { copy(charge = charge?.copy(status = "paid")) }
                    return@launch
                }
            }
        }
    }

    /** Проверяет введённый промокод для плана. */
    private fun applyPromo(planCode: String) {
        val code = current.promoInput.trim()
        // A blank code or a check already in flight makes this a no-op.
        if (code.isBlank() || current.promoBusy) return
        setState { copy(promoBusy = true) }
        viewModelScope.launch {
            val r = manager.checkPromo(code, planCode, false, true)
            setState {
                // Ввод изменился, пока шла проверка — результат устарел.
                if (promoInput.trim() != code) {
                    copy(promoBusy = false)
                } else {
                    // A null response is reported as a "network" error; otherwise the earlier
                    // error is kept.
                    copy(promoBusy = false, promoResult = r, error = if (r == null) "network" else error)
                }
            }
        }
    }

    /**
     * Counts resendSeconds from 60 down to 0, waiting one second between steps but not after 0. A
     * restart cancels the running countdown first.
     */
    internal fun startResendTimer() {
        resendJob?.cancel()
        resendJob = viewModelScope.launch {
            for (i in RESEND_SECONDS downTo 0) {
                setState { copy(resendSeconds = i) }
                if (i > 0) delay(1_000)
            }
        }
    }

    // ──────────────────────────── Демо-состояния ────────────────────────────

    /** Наполняет стейт данными демо-маршрута — без сети. */
    private fun demoState(current: AutopayUiState, route: String): AutopayUiState {
        // Fixed plans and cards shared by every demo route.
        val plans = listOf(
            PlanDto(
                code = "standart", name = "Standart", maxStations = 8, priceMonthly = 150000,
                oneTimePrice = 180000, periodDays = 30,
            ),
        )
        val cards = listOf(
            CardDto(id = "c1", number = "9860 •• 4821", brand = "HUMO", expire = "09/29", isAutopay = true),
            CardDto(id = "c2", number = "8600 •• 0932", brand = "UZCARD", expire = "12/27"),
        )
        // Among DEMO_ROUTES, only MYCARDSDEMO reaches the else branch.
        return when (route) {
            "ADDCARDDEMO" -> current.copy(
                plans = plans, cardsLoaded = true,
                number = "8600123456789012", expire = "0929",
            )
            "CARDOTPDEMO" -> current.copy(
                plans = plans, cardsLoaded = true,
                cardStep = CardStep.OTP, pendingCardId = "p1",
                number = "8600123456789012", expire = "0929",
                phoneMasked = "+998 ** *** 45 67", otpInput = "481",
                resendSeconds = 42,
            )
            "AUTOPAYCARDSDEMO" -> current.copy(
                plans = plans,
                cards = cards,
                cardsLoaded = true,
                selectedCardId = "c1",
                autopay = AutopayDto(enabled = true, active = false, card = cards.first()),
                promoInput = "PROMO20",
                promoResult = PromoCheckResponseDto(
                    valid = true,
                    code = "PROMO20",
                    discount = 30000,
                    finalAmount = 120000,
                ),
                promoPlan = "standart",
            )
            else -> current.copy(
                plans = plans, cards = cards, cardsLoaded = true,
                selectedCardId = "c1",
                autopay = AutopayDto(enabled = true, active = route == "MYCARDSDEMO", card = cards.first()),
            )
        }
    }

    /**
     * Stops the countdown and the activation poll before the base cleanup.
     */
    override fun onCleared() {
        resendJob?.cancel()
        pollJob?.cancel()
        super.onCleared()
    }
}
