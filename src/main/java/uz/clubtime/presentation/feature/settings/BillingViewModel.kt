/*
 * Turns every billing-screen event into changes of one BillingState, read through current and
 * written through setState. Load refreshes the subscription, fetches plans (or fixed demo plans
 * for some diagnostic routes), picks the payment mode and a default plan, then loads autopay and,
 * for Google Play, the account id. Purchase flows share one busy flag, appleBusy, for Apple and
 * Google alike. buyGoogle and restoreGoogle start the Play dialogs and feed callback results back
 * into onEvent as events, while Apple events arrive from outside. Plan selection and promo checks
 * depend on plans, so Load is expected to run first.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.core.analytics.Analytics
import uz.clubtime.core.iap.PlayBilling
import uz.clubtime.core.iap.playBilling
import uz.clubtime.core.util.diagStartRoute
import uz.clubtime.core.util.isAppleStore
import uz.clubtime.data.billing.AutopayOutcome
import uz.clubtime.data.billing.AutopayRepository
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.PlanDto
import uz.clubtime.data.remote.dto.PlansResponseDto
import uz.clubtime.data.remote.dto.PromoCheckResponseDto
import uz.clubtime.domain.model.PlanPrice
import uz.clubtime.domain.model.PromoOutcome
import uz.clubtime.domain.usecase.ResolvePlanPriceUseCase
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/**
 * Maps the server promo check into the domain outcome; a null code becomes an empty string and the
 * other fields pass through unchanged.
 */
fun PromoCheckResponseDto.toOutcome() = PromoOutcome(
    code = code.orEmpty(),
    valid = valid,
    discount = discount,
    finalAmount = finalAmount,
    bonusDays = bonusDays,
)

/** Экран тарифов/биллинга. Все действия — события → [onEvent]. */
class BillingViewModel(
    private val manager: SubscriptionManager,
    private val api: TimeClubApi,
    private val autopayRepo: AutopayRepository,
) : MviViewModel<BillingState, BillingEvent>(
    BillingState(sub = manager.state.value)
) {

    // price is recomputed on every read: with no selected plan the base is 0L, and with no promo
    // result the outcome is null. For example, with plan start selected and no promo this is
    // resolvePrice(95_000L, null).
    private val resolvePrice = ResolvePlanPriceUseCase()

    /** Итоговая цена выбранного тарифа с учётом промокода. */
    val price: PlanPrice get() = resolvePrice(current.selectedPlan?.oneTimePrice ?: 0L, current.promoResult?.toOutcome())

    init {
        // Keeps sub in step with manager.state; the first value comes from the constructor call
        // above, so sub is never missing.
        manager.state.collectWhileObserved { st -> setState { copy(sub = st) } }
    }

    /** Демо-тарифы для диагностических роутов. */
    private fun demoPlans(): List<PlanDto> {
        // Fixed plans used only for diagnostic routes: three monthly plans with periodDays 30 and
        // a one-time price, and one lifetime plan with periodDays 0 and no one-time price.
        return listOf(
            PlanDto("start", "Start", 3, 80_000L, periodDays = 30, googleProductId = "uz.clubtime.sub.start", oneTimePrice = 95_000L),
            PlanDto("standart", "Standart", 8, 150_000L, periodDays = 30, googleProductId = "uz.clubtime.sub.standart", oneTimePrice = 180_000L),
            PlanDto("pro", "Pro", 15, 300_000L, periodDays = 30, googleProductId = "uz.clubtime.sub.pro", oneTimePrice = 360_000L),
            PlanDto("biznes", "Biznes", 50, 3_600_000L, periodDays = 0, isLifetime = true, googleProductId = "uz.clubtime.lifetime.biznes"),
        )
    }

    override fun onEvent(event: BillingEvent) {
        when (event) {
            // ── Загрузка/обновление экрана ──────────────────────────────────────
            is BillingEvent.Load -> viewModelScope.launch {
                Analytics.event("paywall_view")
                // Loaded is reset only when no plans are shown yet, so a reload over an existing
                // list does not blank the screen.
                if (current.plans.isEmpty()) setState { copy(loaded = false) }
                // A refresh failure is swallowed; the load goes on with whatever status the
                // manager already holds.
                runCatching { manager.refresh() } // свежий статус подписки
                // диагностика: demo-роут открывает paywall с демо-тарифами.
                val demoRoute = diagStartRoute().uppercase()
                // The route is uppercased before the set lookup, so the match ignores case; any
                // other route uses the live server data.
                val demo = demoRoute in setOf("PAYWALLDEMO", "PAYWALLONCEDEMO", "PAYMETHODDEMO", "AUTOPAYMANAGEDEMO", "PAYHISTORYDEMO")
                // The demo response fixes the USD rate at 12_600.0 and offers autopay; the live
                // call may return null, in which case every field below falls back to the current
                // state.
                val r = if (demo) PlansResponseDto(
                    demoPlans(), 12_600.0, autopay = true,
                ) else manager.plans()
                // контакты для служебных экранов (offer/privacy/поддержка) — best-effort
                val contacts = runCatching { api.getContacts() }.getOrNull()
                setState {
                    // A null response keeps the plans already in state.
                    val list = r?.plans ?: plans
                    // Autopay is offered only when the response (or the previous state) says so
                    // and the app is not on the Apple store.
                    val offered = (r?.autopay ?: autopayOffered) && !isAppleStore()  // автоплатёж/сохр карт — не для Apple
                    // ONCE is forced when autopay is not offered or for the one-time demo route;
                    // otherwise the user's current mode (default AUTO) is kept.
                    val mode = if (!offered || demoRoute == "PAYWALLONCEDEMO") PayMode.ONCE else payMode
                    // дефолт — уже выбранный, затем текущий тариф, иначе первый в списке; автоплатежу — только помесячный
                    var code = selectedCode
                        ?: manager.state.value.planCode?.takeIf { pc -> list.any { it.code == pc } }
                        ?: list.firstOrNull()?.code
                    // Default plan order: current selection, then the subscriber's plan if it is
                    // in the list, then the first plan. In AUTO mode a lifetime choice is swapped
                    // for the first non-lifetime plan, or null if all are lifetime. Example: no
                    // selection, planCode biznes, demo list, AUTO mode gives start.
                    if (mode == PayMode.AUTO) {
                        code = if (list.firstOrNull { it.code == code }?.isLifetime == true) list.firstOrNull { p -> !p.isLifetime }?.code else code
                    }
                    // The PAYWALLDEMO route leaves nothing selected; googlePlay and store keep
                    // their old values when the response lacks them.
                    copy(
                        loaded = true,
                        plans = list,
                        usdRate = r?.usdRate ?: usdRate,
                        contacts = contacts ?: this.contacts,
                        selectedCode = if (demoRoute == "PAYWALLDEMO") null else code, // paywall-demo: без выделения → демо-снимок чистый
                        autopayOffered = offered,
                        payMode = mode,
                        googlePlay = r?.googlePlay ?: googlePlay,
                        store = r?.store ?: store,
                    )
                }
                // Google Play: узнаём id Google-аккаунта для покупок.
                if (!demo && current.googlePlay && current.googleAccountId == null && playBilling() != null) {
                    // Runs only outside demo, when Play is active, no account id is stored yet and
                    // playBilling() is available; a null id leaves the state unchanged.
                    manager.googleAccountId()?.let { acct -> setState { copy(googleAccountId = acct) } }
                }
                // Autopay is loaded neither on the Apple store nor in demo mode; a failed load
                // keeps the old autopay value.
                if (!demo && !isAppleStore()) loadAutopay()
                // демо-состояние автоплатежа с привязанной картой
                if (demoRoute == "AUTOPAYMANAGEDEMO") setState {
                    copy(
                        autopay = AutopayDto(
                            active = true,
                            status = "PAST_DUE",
                            planCode = "start",
                            amount = 80_000L,
                            card = CardDto("c1", "9860 \u2022\u2022 4821", "HUMO", "09/29", true),
                            nextChargeAt = "2026-10-14T09:00:00Z",
                            lastError = "insufficient_funds",
                        ),
                    )
                }
            }

            // ── Выбор тарифа / режим ────────────────────────────────────────────
            is BillingEvent.SelectPlan -> {
                // The code is not checked against the list; an unknown code makes selectedPlan
                // null.
                val plan = current.plans.firstOrNull { it.code == event.code }
                // In AUTO mode lifetime plans cannot be picked; the event is dropped and the
                // selection stays.
                if (current.payMode == PayMode.AUTO && plan?.isLifetime == true) return // автоплатёж — только помесячные
                // The promo result is cleared because it was checked for the previous plan code.
                setState { copy(selectedCode = event.code, promoResult = null) }
            }
            is BillingEvent.SetPayMode -> setState {
                // Switching to AUTO with a lifetime plan selected moves to the first monthly plan;
                // switching to ONCE keeps the selection.
                val code = if (event.mode == PayMode.AUTO && selectedIsLifetime)
                    plans.firstOrNull { !it.isLifetime }?.code else selectedCode
                copy(payMode = event.mode, selectedCode = code, promoResult = null)
            }

            // ── Промокод ────────────────────────────────────────────────────────
            is BillingEvent.SetPromoInput -> setState {
                // Input is uppercased and cut to 32 characters; any edit discards the last check
                // result.
                copy(promoInput = event.text.uppercase().take(32), promoResult = null)
            }
            BillingEvent.ClearPromo -> setState { copy(promoInput = "", promoResult = null) }
            BillingEvent.ApplyPromo -> {
                // A promo check needs a selected plan, no check already running and non-blank
                // input; otherwise the event is ignored.
                val code = current.selectedCode ?: return
                if (current.promoBusy || current.promoInput.isBlank()) return
                // promoBusy is set before launching so a second ApplyPromo during the request
                // returns early.
                setState { copy(promoBusy = true) }
                viewModelScope.launch {
                    // Input and the lifetime flag are read when the coroutine runs; the result may
                    // be null and is stored as is.
                    val r = manager.checkPromo(current.promoInput, code, current.selectedIsLifetime)
                    setState { copy(promoBusy = false, promoResult = r) }
                }
            }

            // ── Отмена подписки ─────────────────────────────────────────────────
            BillingEvent.CancelSubscription -> {
                // cancelBusy blocks repeated cancel requests until the first one finishes.
                if (current.cancelBusy) return
                setState { copy(cancelBusy = true) }
                viewModelScope.launch {
                    val ok = manager.cancel()
                    setState { copy(cancelBusy = false) }
                    // After a successful cancel the autopay state is reloaded, but only where
                    // autopay is offered.
                    if (ok && current.autopayOffered) loadAutopay()
                    // The user is told SAVED on success and ERROR_GENERIC on failure.
                    notify(if (ok) UserMessage.SAVED else UserMessage.ERROR_GENERIC)
                }
            }

            // ── Apple ────────────────────────────────────────────────────────────
            BillingEvent.AppleStarted -> setState {
                // Starting a purchase clears the previous notice, error and done flag; Google
                // purchases and restores raise this same event.
                copy(appleBusy = true, appleDone = false, appleNotice = null, appleError = null)
            }
            BillingEvent.AppleAborted -> setState { copy(appleBusy = false) }
            // A restore that finds nothing ends the busy state with the RESTORE_NONE notice.
            BillingEvent.AppleRestoreEmpty -> setState { copy(appleBusy = false, appleNotice = AppleNotice.RESTORE_NONE) }
            is BillingEvent.AppleFailed -> setState {
                copy(appleBusy = false, appleNotice = AppleNotice.CONFIRM_FAILED, appleError = event.message)
            }
            is BillingEvent.SetApplePrices -> setState { copy(applePrices = event.prices) }
            BillingEvent.DismissAppleNotice -> setState {
                copy(appleNotice = null, appleError = null)
            }
            BillingEvent.DismissAppleDone -> setState { copy(appleDone = false) }
            // ── Google Play (паритет с Apple) ───────────────────────────────────
            BillingEvent.GooglePending -> setState {
                // A pending Google purchase ends the busy state and shows the pending notice
                // without an error text.
                copy(appleBusy = false, appleNotice = AppleNotice.GOOGLE_PENDING)
            }
            is BillingEvent.SetPlayPrices -> setState { copy(playPrices = playPrices + event.prices) }
            is BillingEvent.SetPlayCountry -> setState { copy(playCountry = event.country) }
            is BillingEvent.ConfirmGoogle -> viewModelScope.launch {
                // The plan for analytics is matched by Google productId, not by the current
                // selection.
                val r = manager.confirmGoogle(event.productId, event.token)
                // аналитика покупки через Google Play
                if (r == SubscriptionManager.GoogleConfirm.OK && !event.silent && !event.restore) {
                    val p = current.plans.firstOrNull { it.googleProductId == event.productId }
                    Analytics.purchase("google_play", p?.code, p?.priceUsd?.toDouble(), "USD")
                }
                // A silent confirmation shows nothing: on OK it only clears busy, and on any other
                // result the state stays as it was.
                if (event.silent) {
                    if (r == SubscriptionManager.GoogleConfirm.OK) setState { copy(appleBusy = false) }
                    return@launch
                }
                // Each of the four confirm results maps to one notice; only OK sets appleDone.
                setState {
                    copy(
                        appleBusy = false,
                        appleDone = r == SubscriptionManager.GoogleConfirm.OK,
                        appleNotice = when (r) {
                            SubscriptionManager.GoogleConfirm.OK -> null
                            // Покупка ожидает подтверждения — не «ошибка покупки».
                            SubscriptionManager.GoogleConfirm.PENDING -> AppleNotice.GOOGLE_PENDING
                            // Покупка не на том Google-аккаунте — отдельное сообщение.
                            SubscriptionManager.GoogleConfirm.OTHER_ACCOUNT -> AppleNotice.GOOGLE_OTHER_ACCOUNT
                            SubscriptionManager.GoogleConfirm.FAILED -> AppleNotice.CONFIRM_FAILED
                        },
                        appleError = null,
                    )
                }
            }
            is BillingEvent.ConfirmApple -> viewModelScope.launch {
                // Analytics below use the selected plan, since the signed transaction is passed on
                // unread here.
                val ok = manager.confirmApple(event.signedTransaction)
                // аналитика покупки через Apple
                if (ok && !event.restore) {
                    val p = current.selectedPlan
                    Analytics.purchase("apple", p?.code, p?.priceUsd?.toDouble(), "USD")
                }
                // refresh access so the paywall reflects the confirmed purchase
                if (ok) runCatching { manager.refresh() }
                // One final state write covers both outcomes: success sets appleDone, failure sets
                // the CONFIRM_FAILED notice.
                setState { copy(appleBusy = false, appleDone = ok, appleNotice = if (ok) null else AppleNotice.CONFIRM_FAILED, appleError = null) }
            }

            // ── Транзакции (биллинг-история) ────────────────────────────────────
            BillingEvent.LoadOrders -> {
                // The loading flag is set before the request so the screen can show progress.
                setState { copy(ordersLoading = true) }
                viewModelScope.launch {
                    val list = manager.orders()
                    // A null result (failed request) keeps the previously loaded orders.
                    setState { copy(ordersLoading = false, orders = list ?: orders) }
                }
            }
            is BillingEvent.CancelOrder -> viewModelScope.launch {
                val ok = manager.cancelOrder(event.orderId)
                // A successful cancel reloads the history through the LoadOrders branch; a failure
                // only shows the generic error.
                if (ok) onEvent(BillingEvent.LoadOrders) else notify(UserMessage.ERROR_GENERIC)
            }

            // ── Автоплатёж ──────────────────────────────────────────────────────
            BillingEvent.RefreshAutopay -> { if (!isAppleStore()) viewModelScope.launch { loadAutopay() } }
            BillingEvent.DisableAutopay -> {
                // autopayBusy guards against overlapping disable or retry requests.
                if (current.autopayBusy) return
                setState { copy(autopayBusy = true) }
                viewModelScope.launch {
                    when (val r = autopayRepo.disable()) {
                        is AutopayOutcome.Ok -> setState { copy(autopayBusy = false, autopay = r.value) }
                        is AutopayOutcome.Failure -> setState { copy(autopayBusy = false, autopayError = r.code) }
                    }
                }
            }
            BillingEvent.RetryAutopay -> {
                if (current.autopayBusy) return
                setState { copy(autopayBusy = true) }
                viewModelScope.launch {
                    when (val r = autopayRepo.retry()) {
                        is AutopayOutcome.Ok -> {
                            // Both paid and skipped count as charged, so the subscription status
                            // is refreshed for either.
                            val charged = (r.value.status == "paid" || r.value.status == "skipped")
                            if (charged) runCatching { manager.refresh() } // обновляем статус подписки
                            // A skipped result clears autopayCharge to null, so only real charge
                            // outcomes are kept for display.
                            setState {
                                copy(
                                    autopayBusy = false, autopay = r.value.autopay,
                                    autopayCharge = r.value.takeIf { c -> c.status != "skipped" },
                                )
                            }
                        }
                        is AutopayOutcome.Failure -> setState { copy(autopayBusy = false, autopayError = r.code) }
                    }
                }
            }
            // Dismissing clears only the error; autopay data stays.
            BillingEvent.DismissAutopayError -> setState { copy(autopayError = null) }
            BillingEvent.DismissAutopayCharge -> setState { copy(autopayCharge = null) }
        }
    }

    // ── Google Play: покупка и восстановление через платформенный PlayBilling,
    // результаты возвращаются событиями. ─────────────────────────────────────
    fun buyGoogle(play: PlayBilling, plan: PlanDto) {
        // Plans without a Google product id cannot be bought here, and a purchase already in
        // progress blocks a new one.
        val pid = plan.googleProductId ?: return
        if (current.appleBusy) return
        // Busy is set through the event before any async work, so a quick second tap is rejected
        // by the check above.
        onEvent(BillingEvent.AppleStarted)
        // paywall_start — начало покупки через Google Play, до нативного диалога.
        Analytics.beginCheckout("google_play", plan.code, plan.priceUsd?.toDouble(), "USD")
        viewModelScope.launch {
            // id Google-аккаунта: из состояния, иначе запрашиваем у менеджера.
            val acct = current.googleAccountId ?: manager.googleAccountId()?.also { a ->
                setState { copy(googleAccountId = a) }
            }
            // Without a Google account id the purchase cannot start, and the user sees
            // CONFIRM_FAILED.
            if (acct == null) {
                setState { copy(appleBusy = false, appleNotice = AppleNotice.CONFIRM_FAILED) }
                return@launch
            }
            // Помесячный тариф — подписка, пожизненный — разовая покупка.
            play.purchase(pid, !plan.isLifetime, acct) { token, cancelled, err ->
                when {
                    // The callback is checked in order: a token wins, then cancellation, then the
                    // pending error, and anything else is a failure carrying err.
                    token != null -> onEvent(BillingEvent.ConfirmGoogle(pid, token))
                    cancelled -> onEvent(BillingEvent.AppleAborted) // молча
                    err == "pending" -> onEvent(BillingEvent.GooglePending)
                    else -> onEvent(BillingEvent.AppleFailed(err))
                }
            }
        }
    }

    // Restore shares the busy flag with purchases and is ignored while one runs.
    fun restoreGoogle(play: PlayBilling) {
        if (current.appleBusy) return
        onEvent(BillingEvent.AppleStarted)
        // Each owned purchase is confirmed separately as a restore; each confirmation writes the
        // busy, done and notice fields, so the last one to finish decides what the screen shows.
        play.owned { owned ->
            if (owned.isEmpty()) onEvent(BillingEvent.AppleRestoreEmpty)
            else owned.forEach { onEvent(BillingEvent.ConfirmGoogle(it.productId, it.token, restore = true)) }
        }
    }

    /** Подгружает состояние автоплатежа. */
    private suspend fun loadAutopay() {
        // При ошибке состояние не меняется.
        (autopayRepo.state() as? AutopayOutcome.Ok)?.let { r -> setState { copy(autopay = r.value) } }
    }
}
