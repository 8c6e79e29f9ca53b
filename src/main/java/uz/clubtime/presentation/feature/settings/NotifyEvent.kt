/*
 * Declares the sealed set of notification settings events: on/off switches for each notification
 * kind, plus Telegram recipient actions to load, add, rename, delete, and consume a recipient
 * link. Because the interface is sealed, a when over these events can be checked for
 * exhaustiveness.
 */
package uz.clubtime.presentation.feature.settings

sealed interface NotifyEvent {
    /**
     * Each Set event carries the requested switch state in on, where true means enable.
     */
    data class SetDevice(val on: Boolean) : NotifyEvent
    data class SetOwnerTelegram(val on: Boolean) : NotifyEvent
    data class SetKirim(val on: Boolean) : NotifyEvent
    data class SetEdit(val on: Boolean) : NotifyEvent
    data class SetSale(val on: Boolean) : NotifyEvent
    data class SetSessionOpen(val on: Boolean) : NotifyEvent
    data class SetSessionClose(val on: Boolean) : NotifyEvent
    data class SetShiftOpen(val on: Boolean) : NotifyEvent
    data class SetShiftClose(val on: Boolean) : NotifyEvent

    // --- Telegram kanal (recipients) ---
    /** Recipientlar ro'yxatini yuklash. */
    data object LoadRecipients : NotifyEvent

    /** Qabul qiluvchi qo'shish. [after] = saqlangandan keyingi amal. */
    data class AddRecipient(
        val name: String,
        val phone: String?,
        val after: RecipientAfterAdd = RecipientAfterAdd.NONE,
    ) : NotifyEvent

    /** Recipient deep link'ini yo'q qilish. */
    data object ConsumeRecipientLink : NotifyEvent

    /**
     * Rename and delete identify the recipient only by its string id.
     */
    data class RenameRecipient(val id: String, val name: String) : NotifyEvent
    data class DeleteRecipient(val id: String) : NotifyEvent
}
