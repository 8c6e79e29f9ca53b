/*
 * Implements AuthRepository on top of TimeClubApi. The Telegram bot login polls until it is
 * confirmed. The SDK, Google and Apple logins exchange a provider token in a single call. Every
 * successful login goes through signedIn, which stores the tokens, sets the onboarding state and
 * then tries to load the profile. applyMe copies profile data into prefs, MoneyFormat and
 * ClubRole. The call helper turns failures into AppResult error codes. The other methods map HTTP
 * status codes to small result enums, and their catch blocks rethrow CancellationException before
 * any broader case.
 */
package uz.clubtime.data.repository

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ClubRole
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.core.util.MoneyFormat
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.AuthResponseDto
import uz.clubtime.data.remote.dto.MeDto
import uz.clubtime.data.sync.serverDetail
import uz.clubtime.domain.model.TelegramStart
import uz.clubtime.domain.model.UserProfile
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.JoinClubResult
import uz.clubtime.domain.repository.MoneyDecimalsResult
import uz.clubtime.domain.repository.RefreshResult
import uz.clubtime.domain.repository.SwitchClubResult

/**
 * Sign-in against the backend: each login stores the issued tokens in [TokenStore] and loads the
 * profile into prefs. Joining or switching a club is refused while local ops wait in the outbox.
 */
class AuthRepositoryImpl(
    private val api: TimeClubApi,
    private val tokens: TokenStore,
    private val prefs: AppPreferences,
    private val outbox: OutboxDataSource,
    private val clubSwitch: ClubSwitch,
) : AuthRepository {

    /**
     * Depends only on whether TokenStore holds an access token. The token's validity is not
     * checked.
     */
    override val isAuthenticated: Flow<Boolean> = tokens.token.map { it != null }

    /** Starts the bot login and waits (about two minutes) for the confirmation. */
    override suspend fun loginWithTelegram(): AppResult<Unit> {
        // A failed start is returned unchanged, so its error code reaches the caller.
        val start = when (val r = telegramStart()) {
            is AppResult.Success -> r.data
            is AppResult.Error -> return r
            // telegramStart goes through call, which returns only Success or Error. Loading is
            // mapped to no_internet so that the when stays exhaustive.
            AppResult.Loading -> return AppResult.Error("no_internet")
        }
        // 60 polls with a 2-second pause after each give about 120 seconds before the timeout. A
        // poll that throws counts as not yet confirmed, and the loop continues.
        repeat(TELEGRAM_POLLS) {
            if (telegramPoll(start.nonce)) return AppResult.Success(Unit)
            delay(2_000)
        }
        return AppResult.Error("timeout")
    }

    /**
     * These three logins share login, so each one stores tokens and loads the profile in the same
     * way.
     */
    override suspend fun loginWithTelegramSdk(idToken: String) = login { api.loginWithTelegramSdk(idToken) }
    override suspend fun loginWithGmail(idToken: String) = login { api.loginWithGoogle(idToken) }
    override suspend fun loginWithApple(idToken: String, fullName: String?) = login { api.loginWithApple(idToken, fullName) }

    /**
     * Network and server failures become AppResult.Error through call.
     */
    override suspend fun telegramStart(): AppResult<TelegramStart> =
        call { api.telegramStart().let { TelegramStart(it.nonce, it.deepLink) } }

    /** True once the login for [nonce] is confirmed and the tokens are stored. */
    override suspend fun telegramPoll(nonce: String): Boolean {
        // Any failure other than cancellation becomes null, so the caller just sees false and
        // polls again.
        val poll = runCatching { api.telegramPoll(nonce) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // The tokens are used only when done is true and auth is present. If either is missing,
        // the method returns false.
        val auth = poll?.auth?.takeIf { poll.done } ?: return false
        signedIn(auth)
        return true
    }

    /**
     * The server answers with the updated profile, and applyMe writes it into prefs straight away.
     */
    override suspend fun setProfile(name: String, clubName: String?): AppResult<Unit> =
        call { applyMe(api.setProfile(name, clubName)) }

    override suspend fun setName(name: String): AppResult<Unit> = call { applyMe(api.setName(name)) }

    /**
     * This call is not wrapped in call or a catch, so network and server exceptions reach the
     * caller.
     */
    override suspend fun pushPrefs(language: String, theme: String) = api.pushPrefs(language, theme)

    /**
     * The local decimal setting changes only after the server accepts the new value. HTTP 409 maps
     * to LOCKED. Any other 4xx answer or failure maps to FAILED.
     */
    override suspend fun setMoneyDecimals(value: Int): MoneyDecimalsResult = try {
        api.setMoneyDecimals(value)
        MoneyFormat.decimals = value
        MoneyDecimalsResult.OK
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        if (e.response.status.value == 409) MoneyDecimalsResult.LOCKED else MoneyDecimalsResult.FAILED
    } catch (e: Exception) {
        MoneyDecimalsResult.FAILED
    }

    /** Sends the image at [path] (null removes the avatar). */
    override suspend fun pushAvatar(path: String?) {
        // The whole file is read into memory and Base64-encoded. A missing or unreadable file
        // throws before anything is sent.
        val b64 = path?.let { Base64.getEncoder().encodeToString(File(it).readBytes()) }
        api.pushAvatar(b64)
        // The sync time is recorded only after the upload returns without throwing.
        prefs.avatarSyncedAt = Clock.System.now().toEpochMilliseconds()
    }

    override suspend fun refreshProfile() {
        applyMe(api.getMe())
    }

    /** The profile, language and theme the server holds. */
    override suspend fun getMe(): Result<UserProfile> = runCatching {
        // also(::applyMe) updates prefs from the same response that builds the UserProfile.
        val me = api.getMe().also(::applyMe)
        // Language is matched by code and theme by exact enum name. An unknown or null value gives
        // null, not an error. For example, a theme string that differs from every ThemeMode name
        // only in case gives null.
        UserProfile(
            username = me.name,
            clubName = me.clubName,
            language = me.language?.let { code -> AppLanguage.entries.firstOrNull { it.code == code } },
            theme = me.theme?.let { t -> ThemeMode.entries.firstOrNull { it.name == t } },
        )
    }.onFailure { if (it is CancellationException) throw it }

    /** Keeps the role the control lock gives this device in prefs. */
    override suspend fun restoreModules(isController: Boolean) {
        prefs.isController = isController
    }

    override suspend fun refresh(): RefreshResult {
        // With no stored refresh token there is nothing to try, so the method reports REVOKED
        // without sending a request.
        val refresh = tokens.currentRefresh() ?: return RefreshResult.REVOKED
        return try {
            val auth = api.refreshToken(refresh)
            // If the server issues no new refresh token, the current one is kept.
            tokens.set(auth.accessToken, auth.refreshToken ?: refresh)
            RefreshResult.OK
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // Only 401 means the refresh token is no longer accepted. Other 4xx answers and
            // network errors mean RETRY_LATER.
            if (e.response.status.value == 401) RefreshResult.REVOKED else RefreshResult.RETRY_LATER
        } catch (e: Exception) {
            RefreshResult.RETRY_LATER
        }
    }

    override suspend fun deleteAccount(): AppResult<Unit> = call {
        // The tokens are cleared only after the server confirms the deletion. If the request
        // fails, the tokens stay and call returns the error.
        api.deleteAccount()
        tokens.clear()
    }

    /** Tells the server (best effort), drops the tokens and the signed-out account's avatar. */
    override suspend fun logout() {
        // A failed server logout does not stop the local sign-out below.
        runCatching { api.logout() }.onFailure { if (it is CancellationException) throw it }
        tokens.clear()
        prefs.avatarPath = null
        prefs.avatarSyncedAt = 0L
    }

    override suspend fun joinClub(code: String): JoinClubResult {
        // This check runs before any request. A non-empty outbox returns PENDING_WORK, and the
        // server is never called.
        if (outbox.count() > 0) return JoinClubResult.PENDING_WORK
        return try {
            applyMe(api.joinClub(code))
            // The switch is announced only after applyMe has written the new profile.
            clubSwitch.announce()
            JoinClubResult.JOINED
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Both 4xx and 5xx answers reach fromServer with the status and the body text. A body
            // that cannot be read is passed as an empty string.
            JoinClubResult.fromServer(e.response.status.value, runCatching { e.response.bodyAsText() }.getOrElse { "" })
        } catch (e: Exception) {
            JoinClubResult.OFFLINE
        }
    }

    override suspend fun switchClub(clubId: String?): SwitchClubResult {
        if (outbox.count() > 0) return SwitchClubResult.PENDING_WORK
        return try {
            val me = api.switchClub(clubId)
            applyMe(me)
            // When the answer has no clubId, the literal "active" is announced instead.
            clubSwitch.announce(me.clubId ?: "active")
            SwitchClubResult.SWITCHED
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // Both 403 and 404 map to NOT_FOUND. Any other 4xx answer gives FAILED.
            if (e.response.status.value == 403 || e.response.status.value == 404) SwitchClubResult.NOT_FOUND
            else SwitchClubResult.FAILED
        } catch (e: ResponseException) {
            // Responses other than 4xx give FAILED. Exceptions that carry no response fall through
            // to OFFLINE.
            SwitchClubResult.FAILED
        } catch (e: Exception) {
            SwitchClubResult.OFFLINE
        }
    }

    /**
     * Wraps a token exchange: on success signedIn runs, and failures become AppResult errors
     * through call.
     */
    private suspend fun login(block: suspend () -> AuthResponseDto): AppResult<Unit> = call { signedIn(block()) }

    private suspend fun signedIn(auth: AuthResponseDto) {
        // The refresh token is stored exactly as received, null included.
        tokens.set(auth.accessToken, auth.refreshToken)
        // The onboarding state is 1 for a new account and 2 otherwise.
        prefs.onboardingState = if (auth.isNew) 1 else 2
        // The login stands even when the profile can't be loaded right now.
        runCatching { refreshProfile() }.onFailure { if (it is CancellationException) throw it }
    }

    private fun applyMe(me: MeDto) {
        prefs.username = me.name
        prefs.clubName = me.clubName
        // The global MoneyFormat and ClubRole are updated here along with prefs. Any profile load
        // therefore resets them to the server's values.
        MoneyFormat.decimals = me.moneyDecimals
        ClubRole.set(me.role)
        // An owner's first club is the main one; any other of the owner's clubs, when active, is a branch.
        val owner = me.role == ClubRole.OWNER
        // For example, an owner whose first listed club has isActive false gets the branch flag
        // set to true. A non-owner always gets false. An empty clubs list also gives false,
        // because null is not equal to false.
        ClubRole.setBranch(owner, owner && me.clubs.firstOrNull()?.isActive == false, me.clubName)
    }

    private suspend fun <T> call(block: suspend () -> T): AppResult<T> = try {
        AppResult.Success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        // For a 4xx answer, the detail is used when serverDetail returns non-null. Otherwise the
        // code is "server_" plus the status, for example server_422.
        AppResult.Error(serverDetail(runCatching { e.response.bodyAsText() }.getOrElse { "" }) ?: "server_${e.response.status.value}", e)
    } catch (e: ResponseException) {
        // Other response errors, such as 5xx, carry only the status code.
        AppResult.Error("server_${e.response.status.value}", e)
    } catch (e: Exception) {
        // Any exception that has no HTTP response is reported as no_internet.
        AppResult.Error("no_internet", e)
    }

    private companion object {
        const val TELEGRAM_POLLS = 60
    }
}
