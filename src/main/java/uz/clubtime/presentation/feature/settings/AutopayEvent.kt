/*
 * Gathers every autopay flow input in one sealed interface, so a when over it can be exhaustive.
 * Cases that carry data are data classes holding text or ids, and bare actions are data objects
 * with no fields.
 */
package uz.clubtime.presentation.feature.settings

/** Avtopay oqimi hodisalari. */
sealed interface AutopayEvent {
    /**
     * Both fields are nullable and promo defaults to null, so Load(null) is a valid event.
     */
    data class Load(val planCode: String?, val promo: String? = null) : AutopayEvent
    data class SelectCard(val id: String) : AutopayEvent
    data class MakeAutopayCard(val cardId: String) : AutopayEvent
    data class DeleteCard(val cardId: String) : AutopayEvent
    data object BackToForm : AutopayEvent
    data object ResetAddCard : AutopayEvent
    data object DismissError : AutopayEvent
    data object DismissCharge : AutopayEvent
    data object ConsumeCardAdded : AutopayEvent
    // Kupon maydoni.
    data class SetPromoInput(val text: String) : AutopayEvent
    data class ApplyPromo(val planCode: String) : AutopayEvent
    data class SetNumber(val text: String) : AutopayEvent
    data class SetExpire(val text: String) : AutopayEvent
    /**
     * Carries nothing; the card number and expiry reach the flow only through SetNumber and
     * SetExpire.
     */
    data object SubmitCard : AutopayEvent
    data object ResendCode : AutopayEvent
    data class SetOtp(val text: String) : AutopayEvent
    data object ConfirmOtp : AutopayEvent
    data class Enable(val planCode: String) : AutopayEvent
    data class AutoAddOpened(val planCode: String) : AutopayEvent
    data object LeaveFlow : AutopayEvent
}
