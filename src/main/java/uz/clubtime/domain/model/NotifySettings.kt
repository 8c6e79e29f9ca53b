/*
 * Holds notification toggles and recipient counts; derived properties report per-event alerting,
 * mirrored from ownerTelegram, and the remaining recipient capacity.
 */
package uz.clubtime.domain.model

data class NotifySettings(
    val ownerTelegram: Boolean = false,   // perEventEnabled
    val device: Boolean = true,
    val sessionOpen: Boolean = true,
    val sessionClose: Boolean = true,
    val shiftOpen: Boolean = true,
    val shiftClose: Boolean = true,
    val kirim: Boolean = true,
    val edit: Boolean = true,
    val sale: Boolean = true,
    val recipientsUsed: Int = 0,
    val recipientsMax: Int = 10,
) {
    val perEventEnabled: Boolean get() = ownerTelegram
    /**
     * Clamped at zero, so used 12 against max 10 yields 0, not -2.
     */
    val recipientsLeft: Int get() = (recipientsMax - recipientsUsed).coerceAtLeast(0)
    val canAddRecipient: Boolean get() = recipientsUsed < recipientsMax
}
