package uz.clubtime.domain.repository

import kotlinx.coroutines.flow.Flow
import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.TelegramStart

/**
 * Sign-in, profile and club-membership operations for the current user; outcomes come back as
 * AppResult or a result enum.
 */
interface AuthRepository {
    /**
     * Emits the signed-in state and keeps emitting as it changes.
     */
    val isAuthenticated: Flow<Boolean>

    /** Signs in through the Telegram login flow. */
    suspend fun loginWithTelegram(): AppResult<Unit>
    /** Exchanges a Telegram idToken for a session. */
    suspend fun loginWithTelegramSdk(idToken: String): AppResult<Unit>
    /** Exchanges a Google ID token. */
    suspend fun loginWithGmail(idToken: String): AppResult<Unit>
    /** Exchanges an Apple identity token. */
    suspend fun loginWithApple(idToken: String, fullName: String?): AppResult<Unit>
    /** Start the in-app Telegram login. */
    suspend fun telegramStart(): AppResult<TelegramStart>
    /** Poll whether the Telegram login for [nonce] has completed. */
    suspend fun telegramPoll(nonce: String): Boolean
    /**
     * [clubName] is nullable, so a profile can be set without naming a club.
     */
    suspend fun setProfile(name: String, clubName: String?): AppResult<Unit>
    /** Rename the signed-in user. */
    suspend fun setName(name: String): AppResult<Unit>
    /** Push app prefs (language/theme) to the server. */
    suspend fun pushPrefs(language: String, theme: String)
    /** Save the money-decimals setting. Returns OK / LOCKED / FAILED. */
    suspend fun setMoneyDecimals(value: Int): MoneyDecimalsResult
    /** Push the avatar at [path] to the server. */
    suspend fun pushAvatar(path: String?)
    /**
     * Re-fetch the signed-in profile from the server and refresh the locally-cached
     * user.
     */
    suspend fun refreshProfile()

    /** The profile, language and theme the server holds. */
    suspend fun getMe(): Result<uz.clubtime.domain.model.UserProfile>

    /** Applies the role the control lock gives this device. */
    suspend fun restoreModules(isController: Boolean)

    /** Re-mint a fresh session token. See [RefreshResult] for what each outcome
     *  means to the caller. */
    suspend fun refresh(): RefreshResult

    /** Permanently delete the account server-side. */
    suspend fun deleteAccount(): AppResult<Unit>

    /**
     * Returns Unit, so callers get no success or failure signal.
     */
    suspend fun logout()

    /**
     * JOIN another club via the invite [code].
     */
    suspend fun joinClub(code: String): JoinClubResult

    /**
     * Switch the ACTIVE club among the user's memberships.
     */
    suspend fun switchClub(clubId: String?): SwitchClubResult
}
