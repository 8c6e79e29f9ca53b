/*
 * Shows support contacts, starting from values cached in prefs; on Load it fetches fresh ones from
 * the API, caches them and updates state.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.mvi.MviViewModel

class ContactViewModel(
    private val api: TimeClubApi,
    private val prefs: AppPreferences,
) : MviViewModel<ContactState, ContactEvent>(
    ContactState(
        telegram = prefs.supportTelegram.orEmpty(),
        email = prefs.supportEmail.orEmpty(),
    )
) {
    override fun onEvent(event: ContactEvent) {
        when (event) {
            is ContactEvent.Load -> viewModelScope.launch {
                // Any failure of the API call becomes null and ends the coroutine, keeping the
                // cached values.
                val dto = runCatching { api.getContacts() }.getOrNull() ?: return@launch
                // Caching here lets the next ViewModel start with these values.
                prefs.supportTelegram = dto.telegram
                prefs.supportEmail = dto.email
                setState { copy(telegram = dto.telegram, email = dto.email) }
            }
        }
    }
}
