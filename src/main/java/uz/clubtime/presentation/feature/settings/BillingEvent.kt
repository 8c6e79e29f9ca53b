package uz.clubtime.presentation.feature.settings

/**
 * Every user action and store callback on the billing screen arrives as one of these cases, so a
 * `when` over the type must handle each of them.
 */
sealed interface BillingEvent {
    /**
     * Load is a data object because it carries no payload, so every send is equal to the others
     * and needs no fields.
     */
    data object Load : BillingEvent
    /**
     * The code picks a plan, and it is passed through as text with no check on its form.
     */
    data class SelectPlan(val code: String) : BillingEvent
    /**
     * This carries the raw text of the promo field on every edit, and nothing is applied until
     * ApplyPromo is sent.
     */
    data class SetPromoInput(val text: String) : BillingEvent
    /**
     * ApplyPromo has no payload and relies on the text set by the last SetPromoInput.
     */
    data object ApplyPromo : BillingEvent
    data object ClearPromo : BillingEvent
    /** Отменить подписку. */
    data object CancelSubscription : BillingEvent
    /**
     * App Store: подписанная транзакция готова (покупка или Restore).
     * [restore] — восстановление прошлой покупки.
     */
    data class ConfirmApple(val signedTransaction: String, val restore: Boolean = false) : BillingEvent
    /** App Store: покупка стартовала из UI. */
    data object AppleStarted : BillingEvent
    /** App Store: покупка прервана пользователем. */
    data object AppleAborted : BillingEvent
    /** App Store Restore: восстанавливать нечего. */
    data object AppleRestoreEmpty : BillingEvent
    /** App Store: покупка упала; [message] — текст ошибки, если есть. */
    data class AppleFailed(val message: String?) : BillingEvent
    /** App Store: локализованные цены загружены — перерисовать
     *  карточки. */
    data class SetApplePrices(val prices: Map<String, String>) : BillingEvent
    /** App Store notice — dismiss it. */
    data object DismissAppleNotice : BillingEvent
    /** App Store success row — dismiss it. */
    data object DismissAppleDone : BillingEvent
    /** Загрузить список заказов. */
    data object LoadOrders : BillingEvent
    /** Отменить заказ [orderId]. */
    data class CancelOrder(val orderId: String) : BillingEvent

    /** Переключение режима оплаты. */
    data class SetPayMode(val mode: PayMode) : BillingEvent

    /** Обновить статус автопродления. */
    data object RefreshAutopay : BillingEvent

    /** Отключить карточное автопродление. */
    data object DisableAutopay : BillingEvent

    /** Повторить настройку автопродления. */
    data object RetryAutopay : BillingEvent

    /** Сбросить ошибку автопродления. */
    data object DismissAutopayError : BillingEvent

    /** Закрыть снек о списании автопродления. */
    data object DismissAutopayCharge : BillingEvent

    /** Play: цены планов — перерисовать карточки. */
    data class SetPlayPrices(val prices: Map<String, String>) : BillingEvent

    /** Play: страна пользователя. */
    data class SetPlayCountry(val country: String?) : BillingEvent

    /** Google Play: токен покупки готов. [silent] — тихое подтверждение;
     *  [restore] — восстановить прошлую покупку. */
    data class ConfirmGoogle(
        val productId: String,
        val token: String,
        val silent: Boolean = false,
        val restore: Boolean = false,
    ) : BillingEvent
    /** Google Play: покупка в ожидании зачисления. */
    data object GooglePending : BillingEvent
}
