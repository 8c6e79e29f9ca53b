/*
 * Defines the fixed set of user-facing message keys, each marked once with whether it reports an
 * error. The text function turns a key into display wording by reading the matching property or
 * function on a Strings instance. Callers keep only the enum value and resolve it later, so one
 * key yields whatever wording the passed Strings returns.
 */
package uz.clubtime.presentation.mvi

import uz.clubtime.core.i18n.Strings

/**
 * Mashina-oʻqiladigan xabar kalitlari: matn text(Strings) orqali olinadi.
 */
enum class UserMessage(val isError: Boolean) {
    /**
     * isError is set per constant and text never reads it, so the flag and the wording vary
     * independently.
     */
    SAVED(false),
    DELETED(false),
    PAYMENT_ACCEPTED(false),
    SESSION_VOIDED(false),
    SESSION_ADDED(false),
    VOID_HAS_BAR(true),
    TOO_OLD(true),
    PRINT_FAILED(true),
    NO_INTERNET(true),
    STATION_ADDED(false),
    RESTOCKED(false),
    SOLD(false),
    OUT_OF_STOCK(true),
    CATEGORY_NOT_EMPTY(true),
    PRODUCT_HAS_STOCK(true),
    PRODUCT_IN_USE(true),
    STATION_BUSY(true),
    RENTAL_UNAVAILABLE(true),
    TRANSFER_DONE(false),
    LAP_MARKED(false),
    REMINDER_SET(false),
    SESSION_STARTED(false),
    POWER_OFF(false),
    POWER_ON(false),
    SHIFT_MUST_START(true),
    DISCOUNT_APPLIED(false),
    LIMIT_APPROACHING(false),
    LIMIT_OVER(true),
    SUB_EXPIRED(true),
    SUB_LIMIT(true),
    RECIPIENT_LIMIT(true),
    CONTROL_TAKEN(false),
    REPORT_SENT(false),
    ERROR_GENERIC(true),
    ERROR_NETWORK(true),
    /**
     * The semicolon ends the constant list, which Kotlin requires before the enum declares
     * members.
     */
    ;

    /**
     * The when has no else branch, so adding a constant without mapping it here fails to compile.
     */
    fun text(s: Strings): String = when (this) {
        SAVED -> s.msgSaved
        DELETED -> s.msgDeleted
        PAYMENT_ACCEPTED -> s.msgPaymentAccepted
        // This key and SESSION_ADDED reuse a label and a title string rather than dedicated
        // msg-prefixed entries.
        SESSION_VOIDED -> s.voidedLabel
        SESSION_ADDED -> s.manualSessionTitle
        VOID_HAS_BAR -> s.errVoidHasBar
        // The argument is fixed at 30, so every TOO_OLD message shows the same number regardless
        // of the caller.
        TOO_OLD -> s.errTooOld(30)
        PRINT_FAILED -> s.printFailed
        NO_INTERNET -> s.noInternetTitle
        STATION_ADDED -> s.msgStationAdded
        RESTOCKED -> s.msgRestocked
        SOLD -> s.msgSold
        OUT_OF_STOCK -> s.msgOutOfStock
        CATEGORY_NOT_EMPTY -> s.msgCategoryNotEmpty
        PRODUCT_HAS_STOCK -> s.msgProductHasStock
        PRODUCT_IN_USE -> s.msgProductInUse
        STATION_BUSY -> s.msgStationBusy
        RENTAL_UNAVAILABLE -> s.rentalUnavailable
        TRANSFER_DONE -> s.transferDone
        LAP_MARKED -> s.lapMarked
        REMINDER_SET -> s.msgReminderSet
        SESSION_STARTED -> s.msgSessionStarted
        POWER_OFF -> s.msgPowerOff
        POWER_ON -> s.msgPowerOn
        SHIFT_MUST_START -> s.shiftMustStart
        DISCOUNT_APPLIED -> s.msgDiscountApplied
        LIMIT_APPROACHING -> s.msgLimitApproaching
        LIMIT_OVER -> s.msgLimitOver
        SUB_EXPIRED -> s.msgSubExpired
        SUB_LIMIT -> s.msgSubLimit
        RECIPIENT_LIMIT -> s.msgRecipientLimit
        CONTROL_TAKEN -> s.controlTaken
        REPORT_SENT -> s.reportSent
        ERROR_NETWORK -> s.errorNetwork
        ERROR_GENERIC -> s.errorGeneric
    }
}
