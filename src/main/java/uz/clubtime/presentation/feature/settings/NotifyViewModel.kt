/*
 * Holds notification settings and recipients in one state, starting from the values stored in
 * AppPreferences. Settings are pulled from the server once at creation and again after each sync
 * pull; a successful pull overwrites both the preferences and the state. Per-event toggles go
 * through serverToggle, which changes settings only after the server call succeeds. The
 * owner-Telegram switch, rename and delete change the state first and send the request without
 * waiting for it. Adding a recipient always ends by reloading the whole list.
 */
package uz.clubtime.presentation.feature.settings

import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.domain.model.NotifySettings
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.toNotifySettings
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/** Bildirishnoma sozlamalarini AppPreferences dan o‘qish / ga yozish. */
fun AppPreferences.readNotifySettings() = NotifySettings(
    ownerTelegram = ownerTelegram,
    device = notificationsEnabled,
    sessionOpen = notifSessionOpen,
    sessionClose = notifSessionClose,
    shiftOpen = notifShiftOpen,
    shiftClose = notifShiftClose,
    kirim = notifKirim,
    edit = notifEdit,
    sale = notifSale,
)

/**
 * Writes the same fields that readNotifySettings reads. Fields it skips, such as recipientsUsed,
 * are not stored, so a later read returns the NotifySettings defaults for them.
 */
fun AppPreferences.writeNotifySettings(s: NotifySettings) {
    ownerTelegram = s.ownerTelegram
    notificationsEnabled = s.device
    notifSessionOpen = s.sessionOpen; notifSessionClose = s.sessionClose
    notifShiftOpen = s.shiftOpen; notifShiftClose = s.shiftClose
    notifKirim = s.kirim; notifEdit = s.edit; notifSale = s.sale
}

/**
 * Notification toggles + recipients. Per-event toggles are applied on the server
 * and rejected while offline; the last known settings are persisted locally.
 */
class NotifyViewModel(
    private val prefs: AppPreferences,
    private val api: TimeClubApi,
    private val syncStatus: SyncStatus,
    private val connectivity: ConnectivityMonitor,
) : MviViewModel<NotifyState, NotifyEvent>(NotifyState(settings = prefs.readNotifySettings())) {

    init {
        // Refresh from the server whenever a sync pull completes.
        syncStatus.pulled.collectWhileObserved { refreshFromServer() }
        // One initial refresh on creation.
        viewModelScope.launch { refreshFromServer() }
    }

    /**
     * If the request throws or returns null, neither the preferences nor the state change. On
     * success the preferences are written before the state, so a view model created later starts
     * from the same values.
     */
    private suspend fun refreshFromServer() {
        val dto = runCatching { api.getNotifyStatus() }.getOrNull() ?: return
        val s = dto.toNotifySettings()
        prefs.writeNotifySettings(s)
        setState { it.copy(settings = s) }
    }

    /** Server-toggle event: requires connectivity; the new settings are
     *  persisted and re-emitted only after the server call succeeds. */
    private fun serverToggle(update: (NotifySettings) -> NotifySettings, call: suspend () -> Unit) {
        viewModelScope.launch {
            // first() takes the current connectivity value. When it is false, the user sees
            // NO_INTERNET and no request is sent.
            if (!connectivity.observe().first()) { notify(UserMessage.NO_INTERNET); return@launch }
            val outcome = runCatching { call() }
            if (outcome.isSuccess) {
                // update runs on the settings as they are when the call succeeds, not when it was
                // launched. For example, if SetKirim(true) and SetSale(false) both succeed in
                // either order, both fields end up changed.
                val next = update(current.settings)
                prefs.writeNotifySettings(next)
                setState { s -> s.copy(settings = next) }
            } else notify(UserMessage.NO_INTERNET)
        }
    }

    private fun loadRecipients() {
        // The flag is set before the coroutine starts, so the screen sees loading at once. Both
        // branches below clear it.
        setState { it.copy(recipientsLoading = true) }
        viewModelScope.launch {
            // A failed fetch keeps the current list and settings.
            val list = runCatching { api.getRecipients() }.getOrNull()
            setState { s ->
                if (list == null) s.copy(recipientsLoading = false)
                else s.copy(
                    recipients = list.map {
                        // The fields map by position, so the constructor order of
                        // NotifyRecipientUi must match this argument order.
                        NotifyRecipientUi(it.id, it.name, it.phone, it.connected, it.deepLink, it.tgName, it.tgUsername)
                    },
                    // The used-slot count follows the fetched list size.
                    settings = s.settings.copy(recipientsUsed = list.size),
                    recipientsLoading = false,
                )
            }
        }
    }

    override fun onEvent(event: NotifyEvent) {
        when (event) {
            is NotifyEvent.SetDevice -> serverToggle({ it.copy(device = event.on) }) { api.toggleNotifyEvents(notifyDevice = event.on) }
            is NotifyEvent.SetKirim -> serverToggle({ it.copy(kirim = event.on) }) { api.toggleNotifyEvents(notifyKirim = event.on) }
            is NotifyEvent.SetEdit -> serverToggle({ it.copy(edit = event.on) }) { api.toggleNotifyEvents(notifyEdit = event.on) }
            is NotifyEvent.SetSale -> serverToggle({ it.copy(sale = event.on) }) { api.toggleNotifyEvents(notifySale = event.on) }
            is NotifyEvent.SetSessionOpen -> serverToggle({ it.copy(sessionOpen = event.on) }) { api.toggleNotifyEvents(sessionOpen = event.on) }
            is NotifyEvent.SetSessionClose -> serverToggle({ it.copy(sessionClose = event.on) }) { api.toggleNotifyEvents(sessionClose = event.on) }
            is NotifyEvent.SetShiftOpen -> serverToggle({ it.copy(shiftOpen = event.on) }) { api.toggleNotifyEvents(shiftOpen = event.on) }
            is NotifyEvent.SetShiftClose -> serverToggle({ it.copy(shiftClose = event.on) }) { api.toggleNotifyEvents(shiftClose = event.on) }
            is NotifyEvent.SetOwnerTelegram -> {
                // Unlike the other toggles, this one is not gated on connectivity. It is saved and
                // shown at once, even if the server never receives it.
                val on = event.on
                val s = current.settings.copy(ownerTelegram = on)
                prefs.writeNotifySettings(s)
                setState { it.copy(settings = s) }
                // Fire-and-forget; a failed request is ignored.
                viewModelScope.launch { runCatching { api.toggleNotify(on) } }
            }
            NotifyEvent.LoadRecipients -> loadRecipients()
            is NotifyEvent.AddRecipient -> {
                setState { it.copy(recipientsLoading = true) }
                viewModelScope.launch {
                    // A blank phone is sent as null; for example "  " becomes null.
                    val added = runCatching { api.addRecipient(event.name, event.phone?.takeIf { it.isNotBlank() }) }
                        .getOrElse {
                            // The limit case is found only by looking for "409" in the exception
                            // message. For example, "HTTP 409 Conflict" maps to RECIPIENT_LIMIT,
                            // and any other failure maps to ERROR_GENERIC.
                            notify(if (it.message?.contains("409") == true) UserMessage.RECIPIENT_LIMIT else UserMessage.ERROR_GENERIC)
                            null
                        }
                    // Hand the new recipient's deep link to the screen.
                    if (added != null && event.after != RecipientAfterAdd.NONE && added.deepLink.isNotBlank()) {
                        setState { it.copy(recipientLink = RecipientLinkAction(event.after, added.deepLink)) }
                    }
                    // This runs after both success and failure. It also clears the
                    // recipientsLoading flag that was set when the add began.
                    loadRecipients()
                }
            }
            // Once this is null, later states no longer carry the link, so it is acted on only
            // once.
            NotifyEvent.ConsumeRecipientLink -> setState { it.copy(recipientLink = null) }
            is NotifyEvent.RenameRecipient -> {
                // Surrounding spaces are removed before the check and the update; for example "
                // Bar " becomes "Bar".
                val newName = event.name.trim()
                if (newName.isBlank()) return // blank input is a no-op
                // Optimistic rename; the server result is not checked.
                setState { s -> s.copy(recipients = s.recipients.map { if (it.id == event.id) it.copy(name = newName) else it }) }
                viewModelScope.launch {
                    runCatching { api.updateRecipient(event.id, newName) }
                }
            }
            // Optimistic delete; the server result is not checked.
            is NotifyEvent.DeleteRecipient -> {
                // The count drops by one even when no recipient has the given id. coerceAtLeast
                // keeps it at zero or above, so 0 - 1 stays 0.
                setState { s ->
                    s.copy(
                        recipients = s.recipients.filterNot { it.id == event.id },
                        settings = s.settings.copy(recipientsUsed = (s.settings.recipientsUsed - 1).coerceAtLeast(0)),
                    )
                }
                viewModelScope.launch {
                    runCatching { api.deleteRecipient(event.id) }
                }
            }
        }
    }
}
