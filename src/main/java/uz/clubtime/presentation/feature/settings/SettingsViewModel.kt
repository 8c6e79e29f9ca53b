/*
 * Backs the settings screen. The initial state is read synchronously from preferences and from the
 * subscription manager's current value. It then follows the subscription, product and sync-pull
 * streams through collectWhileObserved, plus one profile refresh at startup. Profile and avatar
 * edits write preferences and state first, then push to the auth repository in the background, so
 * the screen shows the change even when the push fails. linkedAccounts turns the stored handles
 * into a provider list.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppResult
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * Account linking: which providers a logged-in account has connected.
 */
fun linkedAccounts(
    telegram: String,
    gmail: String,
    appleConnected: Boolean,
): List<LinkedAccount> = buildList {
    // Blank handles count as unlinked, and the order is fixed as Telegram, Google, Apple; for
    // example, an empty telegram with a gmail set and Apple connected gives [GOOGLE, APPLE].
    if (telegram.isNotBlank()) add(LinkedAccount.TELEGRAM)
    if (gmail.isNotBlank()) add(LinkedAccount.GOOGLE)
    if (appleConnected) add(LinkedAccount.APPLE)
}

class SettingsViewModel(
    private val prefs: AppPreferences,
    productRepo: ProductRepository,
    private val auth: AuthRepository,
    private val syncStatus: SyncStatus,
    private val subscription: SubscriptionManager,
) : MviViewModel<SettingsState, SettingsEvent>(
    SettingsState(
        userName = prefs.userName.orEmpty(),
        clubName = prefs.clubName.orEmpty(),
        telegram = prefs.telegramHandle.orEmpty(),
        gmail = prefs.gmail.orEmpty(),
        appleConnected = prefs.appleConnected,
        apple = prefs.appleEmail.orEmpty(),
        avatarPath = prefs.avatarPath.orEmpty(),
        isPro = prefs.proPlan,
        sub = subscription.state.value,
    )
) {
    init {
        subscription.state.collectWhileObserved { s -> setState { it.copy(sub = s) } }
        productRepo.observeProducts().collectWhileObserved { list -> setState { it.copy(products = list) } }
        // A sync pull may have changed the stored profile — re-read it into the state.
        syncStatus.pulled.collectWhileObserved { readProfileIntoState() }
        viewModelScope.launch {
            runCatching { auth.refreshProfile() }   // failures are ignored; the stored profile is shown anyway
            readProfileIntoState()
        }
    }

    /** Deletes the account, marking the state as deleting while the request runs. */
    suspend fun deleteAccount(): AppResult<Unit> {
        setState { it.copy(deleting = true) }
        val r = auth.deleteAccount()
        // The flag is reset on any returned result; if the call throws instead of returning,
        // deleting stays true.
        setState { it.copy(deleting = false) }
        return r
    }

    /**
     * Copies only the profile and linked-account fields from preferences; products, plan,
     * subscription and the deleting flag keep their current values.
     */
    private fun readProfileIntoState() = setState {
        it.copy(
            userName = prefs.userName.orEmpty(),
            clubName = prefs.clubName.orEmpty(),
            avatarPath = prefs.avatarPath.orEmpty(),
            telegram = prefs.telegramHandle.orEmpty(),
            gmail = prefs.gmail.orEmpty(),
            appleConnected = prefs.appleConnected,
            apple = prefs.appleEmail.orEmpty(),
        )
    }

    /**
     * Each branch ends in Unit so the when expression's type fits onEvent's return.
     */
    override fun onEvent(event: SettingsEvent) = when (event) {
        is SettingsEvent.SetProfile -> {
            prefs.userName = event.name
            // A blank club name is stored as null in preferences, while state keeps the raw text;
            // "  " stays "  " in clubName until the next profile re-read maps the null to "".
            prefs.clubName = event.clubName.ifBlank { null }
            setState { it.copy(userName = event.name, clubName = event.clubName) }
            viewModelScope.launch {
                // Failures of the remote update are discarded, and the local values written above
                // stay in place.
                runCatching {
                    auth.setProfile(
                        name = event.name,
                        clubName = event.clubName.ifBlank { null },
                    )
                }
            }
            Unit
        }
        is SettingsEvent.SetAvatar -> {
            prefs.avatarPath = event.path
            setState { it.copy(avatarPath = event.path) }
            viewModelScope.launch { runCatching { auth.pushAvatar(event.path) } }
            Unit
        }
        SettingsEvent.ClearAvatar -> {
            prefs.avatarPath = null
            // Resets the avatar sync timestamp along with the path; the state uses "", the same
            // value readProfileIntoState gives for a null path.
            prefs.avatarSyncedAt = 0L
            setState { it.copy(avatarPath = "") }
            viewModelScope.launch { runCatching { auth.pushAvatar(null) } }
            Unit
        }
        SettingsEvent.RefreshSubscription -> { viewModelScope.launch { runCatching { subscription.refresh() } }; Unit }
    }
}
