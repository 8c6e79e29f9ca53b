/*
 * Runs a payment screen as an MVI view model. A single Start event stores the plan arguments and
 * counts down once per second, then sends Pay itself. Pay calls the subscription manager and turns
 * its result into a PayStatus, with a blocked code or price-change flag where needed. A link
 * result gives the URL to the UI and polls the subscription. The args and payJob fields are shared
 * between events: Pay needs an earlier Start, Stop cancels the running pay coroutine, and
 * CancelPendingOrder uses the order id saved while polling.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uz.clubtime.core.analytics.Analytics
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * Экран обработки оплаты: обратный отсчёт, запуск оплаты, ожидание подтверждения
 * и отмена выданного заказа. Успех фиксируется по ответу Activated либо по росту
 * state.expiresAt во время ожидания.
 */
class PayProcessViewModel(
    private val manager: SubscriptionManager,
) : MviViewModel<PayProcessState, PayProcessEvent>(PayProcessState()) {

    /**
     * Holds the coroutine of the latest Pay so that Stop can cancel it. The countdown coroutine is
     * not kept here.
     */
    private var payJob: Job? = null
    /**
     * Set only by the first Start. While it is null, Pay and reportPurchase return without doing
     * anything.
     */
    private var args: PayProcessEvent.Start? = null

    override fun onEvent(event: PayProcessEvent) {
        when (event) {
            is PayProcessEvent.Start -> {
                if (args != null) return // один запуск на экран
                args = event
                Analytics.beginCheckout("click", event.planCode, event.expectedAmount?.toDouble(), "UZS")
                // Обратный отсчёт; по нулю — авто-старт оплаты.
                viewModelScope.launch {
                    // Reads the live countdown on every tick. A start value of 3 gives three
                    // one-second ticks and then Pay after about 3 s. A start value of 0 or less
                    // sends Pay at once.
                    while (current.countdown > 0) {
                        delay(1000)
                        setState { copy(countdown = countdown - 1) }
                    }
                    // Goes through onEvent, so the automatic start meets the same busy and
                    // cancellation checks as a user tap.
                    onEvent(PayProcessEvent.Pay)
                }
            }
            PayProcessEvent.Pay -> {
                val a = args ?: return
                // A Pay is ignored while one is opening or waiting, or while an order cancellation
                // is in flight.
                if (current.busy || current.cancelingOrder) return
                setState { copy(status = PayStatus.OPENING) }
                payJob = viewModelScope.launch {
                    when (val r = manager.pay(a.planCode, a.lifetime, a.promoCode, a.expectedAmount)) {
                        is SubscriptionManager.PayResult.Activated -> {
                            reportPurchase()
                            setState { copy(status = PayStatus.SUCCESS) }
                        }
                        is SubscriptionManager.PayResult.OpenUrl -> openAndAwait(r.url, r.orderId)
                        is SubscriptionManager.PayResult.AlreadyPending -> openAndAwait(r.url, r.orderId)
                        is SubscriptionManager.PayResult.Blocked -> setState {
                            copy(status = PayStatus.FAILED, blockedCode = r.code)
                        }
                        SubscriptionManager.PayResult.PriceChanged -> setState {
                            copy(status = PayStatus.FAILED, priceChanged = true)
                        }
                        is SubscriptionManager.PayResult.Error -> setState { copy(status = PayStatus.FAILED) }
                    }
                }
            }
            // Clears only the one-shot urlToOpen after the UI has opened it. payUrl is kept, so
            // the link can still be shown.
            PayProcessEvent.ConsumeUrl -> setState { copy(urlToOpen = null) }
            PayProcessEvent.CancelPendingOrder -> {
                val id = current.pendingOrderId ?: return
                setState { copy(cancelingOrder = true) }
                viewModelScope.launch {
                    val ok = manager.cancelOrder(id)
                    // If the cancel fails, the order id and status are kept, so the user can try
                    // again. Only a confirmed cancel returns the screen to READY.
                    setState {
                        copy(
                            cancelingOrder = false,
                            pendingOrderId = if (ok) null else pendingOrderId,
                            status = if (ok) PayStatus.READY else status,
                        )
                    }
                }
            }
            PayProcessEvent.Stop -> {
                // Cancelling the job also ends polling at its next delay. pendingOrderId is not
                // cleared.
                payJob?.cancel()
                payJob = null
                setState { copy(status = PayStatus.READY) }
            }
        }
    }

    /**
     * Выдаём ссылку на оплату и опрашиваем подписку: успех — только рост
     * state.expiresAt относительно значения до оплаты. 40 × 3с ≈ 2 мин.
     */
    private suspend fun openAndAwait(url: String, orderId: String) {
        // The snapshot is taken before the link is handed out, so only a renewal after this point
        // counts as payment.
        val before = manager.state.value.expiresAt
        setState {
            copy(status = PayStatus.WAITING, pendingOrderId = orderId, payUrl = url, urlToOpen = url)
        }
        repeat(POLL_TRIES) {
            delay(POLL_INTERVAL_MS)
            // A failed refresh only uses up one attempt. The check below still reads the last
            // known state.
            runCatching { manager.refresh() }
            if (manager.state.value.expiresAt > before) {
                reportPurchase()
                setState { copy(status = PayStatus.SUCCESS) }
                return
            }
        }
        // Resets only a WAITING status, so a status set in the meantime by another event, such as
        // a successful cancel, is not overwritten.
        if (current.status == PayStatus.WAITING) {
            // дедлайн: лоадер убран, заказ остаётся выданным
            setState { copy(status = PayStatus.READY) }
        }
    }

    private fun reportPurchase() {
        val a = args ?: return
        Analytics.purchase("click", a.planCode, a.expectedAmount?.toDouble(), "UZS")
    }

    private companion object {
        /**
         * The first check happens 3 s after the link is issued, and the last at 40 × 3000 ms = 120
         * 000 ms.
         */
        const val POLL_TRIES = 40
        const val POLL_INTERVAL_MS = 3_000L
    }
}
