/*
 * Runs the sign-in flow as a state machine: UI events come in through onEvent, and each path
 * updates AuthState by copying it through setState. Telegram, Google and Apple logins each run in
 * a coroutine held in pollJob. Every new flow, retry or cancel cancels the previous one first, so
 * only one coroutine writes state at a time. After a successful login, afterLogin either sends
 * staff-mode non-managers to the JOIN step for a club code or calls finishLogin. finishLogin then
 * ends at DONE, or at NAME when no name is stored. Native SDK calls and server calls are capped by
 * separate timeouts.
 */
package uz.clubtime.presentation.feature.auth

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import uz.clubtime.core.analytics.Analytics
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppForegrounder
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.AppleNativeLogin
import uz.clubtime.core.util.ClubRole
import uz.clubtime.core.util.GoogleNativeLogin
import uz.clubtime.core.util.TelegramNativeLogin
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.JoinClubResult
import uz.clubtime.presentation.mvi.MviViewModel

class AuthViewModel(
    internal val auth: AuthRepository,
    private val urlOpener: UrlOpener,
    private val foregrounder: AppForegrounder,
    private val prefs: AppPreferences,
    internal val nativeTelegram: TelegramNativeLogin,
    internal val nativeApple: AppleNativeLogin,
    internal val nativeGoogle: GoogleNativeLogin,
) : MviViewModel<AuthState, AuthEvent>(AuthState()) {

    /**
     * The single running login or polling coroutine; each start, retry and cancel path cancels it
     * before changing state.
     */
    private var pollJob: Job? = null
    /**
     * Set by afterLogin and reused as the sign-up analytics method in submitName; it stays null if
     * a name is submitted without a login in this instance.
     */
    private var method: String? = null
    /**
     * Decides the final step from the stored name: a null or blank name goes to NAME, and "  Ali "
     * goes to DONE with name "Ali".
     */
    private fun finishLogin() {
        val name = prefs.getUserName()?.trim().orEmpty()
        if (name.isNotEmpty()) setState { it.copy(step = AuthStep.DONE, name = name, polling = false) }
        else setState { it.copy(step = AuthStep.NAME, polling = false) }
    }
    /**
     * Allows one automatic rerun of the Apple login when the app returns to the foreground;
     * startAppleSdk clears it.
     */
    private var appleRetried = false

    override fun onEvent(event: AuthEvent) {
        when (event) {
            AuthEvent.Begin ->
                setState { it.copy(step = AuthStep.WELCOME) }
            // Uses the native Telegram SDK when it is available, otherwise the bot deep-link flow
            // with polling.
            AuthEvent.ChooseTelegram -> if (nativeTelegram.isAvailable()) startTelegramSdk() else startTelegram()
            AuthEvent.ChooseGmail -> startGoogleSdk()
            AuthEvent.ChooseApple -> startAppleSdk()
            AuthEvent.CancelNativeLogin -> {
                // Cancelling first stops a late result from the running login from overwriting the
                // WELCOME state set below.
                pollJob?.cancel()
                setState { it.copy(step = AuthStep.WELCOME, polling = false) }
            }
            AuthEvent.ReturnedToForeground -> onReturnedToForeground()
            AuthEvent.ReopenTelegram ->
                current.telegramDeepLink?.let(urlOpener::open)
            is AuthEvent.SubmitName -> submitName(event.name)
            AuthEvent.Retry -> {
                pollJob?.cancel()
                setState { it.copy(step = AuthStep.WELCOME, telegramDeepLink = null, error = null) }
            }
            AuthEvent.Finish -> setState { it.copy(step = AuthStep.DONE) }
            is AuthEvent.SetStaffMode -> setState { it.copy(staffMode = event.on) }
            is AuthEvent.SetJoinCode -> setState {
                // Normalises input, for example "ab-12 cd3ef" becomes "AB-12 CD3EF", then
                // "AB12CD3EF", then "AB12CD3E", and clears any earlier join error.
                it.copy(joinCode = event.code.uppercase().filter { c -> c.isLetterOrDigit() }.take(8), joinError = null)
            }
            AuthEvent.SubmitJoin -> submitJoin()
            AuthEvent.CancelJoin -> viewModelScope.launch {
                // A failed logout is ignored so the reset to WELCOME always happens.
                runCatching { auth.logout() }
                setState { it.copy(step = AuthStep.WELCOME, joinCode = "", joining = false, joinError = null) }
            }
        }
    }

    private fun submitJoin() {
        val code = current.joinCode
        // Ignores codes shorter than eight characters and repeat taps while a join is already
        // running.
        if (code.length < 8 || current.joining) return
        setState { it.copy(joining = true, joinError = null) }
        viewModelScope.launch {
            // A server timeout becomes OFFLINE, so every result other than JOINED is shown as
            // joinError.
            when (val r = bounded { auth.joinClub(code) } ?: JoinClubResult.OFFLINE) {
                JoinClubResult.JOINED -> {
                    Analytics.event("join_group", mapOf("group_id" to "staff"))
                    setState { it.copy(joining = false) }
                    finishLogin()
                }
                else -> setState { it.copy(joining = false, joinError = r) }
            }
        }
    }

    // --- SDK Telegram (callback → tez) -------------------------------------------------
    private fun startTelegramSdk() {
        pollJob?.cancel()
        setState { it.copy(step = AuthStep.TELEGRAM_VERIFY, polling = true, telegramDeepLink = null) }
        pollJob = viewModelScope.launch {
            // The native login may take up to two minutes; a timeout leaves result null, and the
            // error reads "TG: timeout".
            val result = withTimeoutOrNull(NATIVE_LOGIN_TIMEOUT_MS) { nativeTelegram.login() }
            val token = result?.getOrNull()
            if (token == null) {
                val why = result?.exceptionOrNull()?.message ?: "timeout"
                setState { it.copy(step = AuthStep.ERROR, polling = false, error = "TG: $why") }; return@launch
            }
            // bounded yields null on a server timeout, which falls through to the else branch.
            when (val r = bounded { auth.loginWithTelegramSdk(token) }) {
                is AppResult.Success -> afterLogin("telegram")
                is AppResult.Error -> setState { it.copy(step = AuthStep.ERROR, polling = false, error = "Server: ${r.message}") }
                else -> setState { it.copy(step = AuthStep.ERROR, polling = false, error = "Server: timeout") }
            }
        }
    }

    // --- SDK Google (callback → tez; cancel → WELCOME) ----------------------------------
    private fun startGoogleSdk() {
        pollJob?.cancel()
        setState { it.copy(step = AuthStep.GOOGLE_VERIFY, polling = true) }
        pollJob = viewModelScope.launch {
            val result = withTimeoutOrNull(NATIVE_LOGIN_TIMEOUT_MS) { nativeGoogle.login() }
            val token = result?.getOrNull()
            if (token == null) {
                val cause = result?.exceptionOrNull()
                // A timeout (no cause) or a cancellation, matched by type or by "Cancel" in the
                // class name ignoring case, returns quietly to WELCOME; other failures show their
                // message.
                if (cause == null || cause is CancellationException || cause::class.simpleName?.contains("Cancel", true) == true)
                    setState { it.copy(step = AuthStep.WELCOME, polling = false) }
                else setState { it.copy(step = AuthStep.ERROR, polling = false, error = cause.message ?: cause.toString()) }
                return@launch
            }
            // Any outcome other than Success, including a server timeout, ends at ERROR with no
            // message.
            if (bounded { auth.loginWithGmail(token) } is AppResult.Success) afterLogin("google")
            else setState { it.copy(step = AuthStep.ERROR, polling = false) }
        }
    }

    // --- SDK Apple (cancel → WELCOME; 1-marta foreground-retry → ERROR+close) -----------
    private fun startAppleSdk() {
        appleRetried = false
        // appleAttempted is reset so the screen starts from a fresh attempt.
        setState { it.copy(step = AuthStep.APPLE_VERIFY, polling = true, appleAttempted = false) }
        runApple()
    }

    private fun onReturnedToForeground() {
        // On a second foreground return during the Apple flow, the running attempt is cancelled
        // and the flow gives up with ERROR.
        if (current.step != AuthStep.APPLE_VERIFY) return   // faqat Apple SDK sheet yo'lida
        if (appleRetried) {
            pollJob?.cancel()
            setState { it.copy(step = AuthStep.ERROR, polling = false, appleAttempted = true) }
        } else {
            appleRetried = true
            runApple()
        }
    }

    private fun runApple() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            val result = withTimeoutOrNull(NATIVE_LOGIN_TIMEOUT_MS) { nativeApple.login() }
            val cred = result?.getOrNull()
            if (cred == null) {
                // iOS: [1001] (cancel) → WELCOME (jim), xato ko'rsatmaymiz.
                val cancelled = result?.exceptionOrNull()?.message?.contains("[1001]") == true
                // A cancel returns to WELCOME with appleAttempted false; a timeout or any other
                // failure goes to ERROR with appleAttempted true.
                setState { it.copy(step = if (cancelled) AuthStep.WELCOME else AuthStep.ERROR, polling = false, appleAttempted = !cancelled) }
                return@launch
            }
            if (bounded { auth.loginWithApple(cred.idToken, cred.fullName) } is AppResult.Success) afterLogin("apple")
            else setState { it.copy(step = AuthStep.ERROR, polling = false, appleAttempted = true) }
        }
    }

    // Server calls give up after SERVER_TIMEOUT_MS and yield null.
    private suspend fun <T> bounded(block: suspend () -> T): T? =
        withTimeoutOrNull(SERVER_TIMEOUT_MS) { block() }

    /** Staff-mode users who aren't managers must enter a join code first;
     *  everyone else finishes login right away. */
    private suspend fun afterLogin(method: String) {
        this.method = method
        Analytics.event("login", mapOf("method" to method))
        // A failed profile refresh doesn't block login.
        runCatching { bounded { auth.refreshProfile() } }
        // Staff mode sends users to the JOIN step unless the global ClubRole flag marks them as
        // managers.
        if (current.staffMode && !ClubRole.isManager) {
            setState { it.copy(step = AuthStep.JOIN, polling = false, joinError = null) }
        } else {
            finishLogin()
        }
    }

    // --- Telegram bot-start (deep link + polling) ---------------------------------------
    private fun startTelegram() {
        pollJob?.cancel()
        setState { it.copy(step = AuthStep.TELEGRAM_VERIFY, polling = true, telegramDeepLink = null) }
        pollJob = viewModelScope.launch {
            // A failed or timed-out start request ends the flow at ERROR before any link is
            // opened.
            val started = bounded { auth.telegramStart() }
            if (started !is AppResult.Success) {
                setState { it.copy(step = AuthStep.ERROR, polling = false) }
                return@launch
            }
            // The spinner stops while the user is in Telegram, and the deep link is kept so
            // ReopenTelegram can open it again.
            setState { it.copy(polling = false, telegramDeepLink = started.data.deepLink) }
            urlOpener.open(started.data.deepLink)
            // Each poll can itself wait up to SERVER_TIMEOUT_MS, so the real wait can be longer
            // than 60 times 2 seconds.
            repeat(60) { // ~2 daqiqa, har 2s
                // Stops the loop once the job is cancelled by a retry, a cancel or a new flow.
                if (!isActive) return@launch
                delay(2_000)
                // Only a result of exactly true counts; false, or null from a timeout, keeps
                // polling.
                if (bounded { auth.telegramPoll(started.data.nonce) } == true) {
                    foregrounder.bringToForeground()
                    afterLogin("telegram_bot")
                    return@launch
                }
            }
            // Reached after all 60 polls fail; polling is already false from the earlier update.
            setState { it.copy(step = AuthStep.ERROR) }
        }
    }

    private fun submitName(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        // The name is stored locally first, so a later finishLogin finds it.
        prefs.setUserName(trimmed)
        Analytics.event("sign_up", mapOf("method" to method))
        viewModelScope.launch {
            // The state moves to SUCCESS once this call returns, whatever it yields.
            auth.setName(trimmed)
            setState { it.copy(name = trimmed, step = AuthStep.SUCCESS) }
        }
    }

    private companion object {
        /**
         * Caps on the native SDK sheet (two minutes) and on each server call (45 seconds).
         */
        const val NATIVE_LOGIN_TIMEOUT_MS = 120_000L
        const val SERVER_TIMEOUT_MS = 45_000L
    }
}
