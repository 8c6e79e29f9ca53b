package uz.clubtime.core.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.appPlatform
import uz.clubtime.data.remote.api.TimeClubApi

/**
 * Registers the device's push token against the signed-in session and exposes the result as
 * [status]. Remembers the last token sent (dedup) and only talks to the server when a real
 * login exists.
 */
class PushRegistrar(
    private val api: TimeClubApi,
    private val tokens: PushTokens,
    private val tokenStore: TokenStore,
    private val prefs: AppPreferences,
) {
    /**
     * Token of the last successful registerDevice; cleared by unregister() so the next register()
     * sends again.
     */
    private var last: String? = null

    private val _status = MutableStateFlow(PushStatus())
    val status: StateFlow<PushStatus> = _status

    private var permissionAsked = false

    /**
     * Once per run after sign-in: the desktop has no notification permission to ask for, so this
     * goes straight to [register].
     */
    suspend fun requestPermissionOnce() {
        if (permissionAsked) return
        permissionAsked = true
        register()
    }

    /** Fetches the current token and registers it unless it was already sent. */
    suspend fun register() {
        if (!tokenStore.isRealLogin()) return
        // A throwing token source is treated the same as having no token.
        val token = runCatching { tokens.current() }.getOrNull()
        if (token == null) {
            _status.value = PushStatus(hasToken = false, registered = false, error = null)
            return
        }
        // A previously-failed unregister is re-attempted here, best-effort.
        flushOrphan()
        // Same token already accepted by the server: no request, status left as is.
        if (token == last) return
        send(token)
    }

    private suspend fun send(token: String) {
        runCatching { api.registerDevice(token, pushPlatform()) }
            .onSuccess {
                // Only set on success, so a failed send is retried on the next register().
                last = token
                _status.value = PushStatus(hasToken = true, registered = true, error = null)
            }
            .onFailure { t ->
                _status.value = PushStatus(
                    hasToken = true,
                    registered = false,
                    error = t.message ?: t::class.simpleName,
                )
            }
    }

    /** Unregisters this device's token; on failure the token is kept as an orphan to retry later. */
    suspend fun unregister() {
        if (!tokenStore.isRealLogin()) return
        // Prefers the token actually registered over the platform's current one, which may have
        // rotated.
        val token = last ?: runCatching { tokens.current() }.getOrNull() ?: return
        val result = runCatching { api.unregisterDevice(token) }
        if (result.isFailure) {
            prefs.setOrphanPushToken(token) // re-attempt next time a session exists
        } else {
            prefs.setOrphanPushToken(null)
        }
        // Cleared even on failure; the orphan preference carries the retry instead.
        last = null
    }

    suspend fun flushOrphan() {
        // Checked before login so the common no-orphan case needs no session lookup.
        val orphan = prefs.getOrphanPushToken() ?: return
        if (!tokenStore.isRealLogin()) return
        val ok = runCatching { api.unregisterDevice(orphan) }.isSuccess
        if (ok) prefs.setOrphanPushToken(null)
    }

    /** Called when the platform's token rotated. Re-registers if signed in. */
    suspend fun onTokenRefreshed(token: String) {
        // Marks unregistered before the login check, so signed-out devices still report the new
        // token.
        _status.value = PushStatus(hasToken = true, registered = false, error = null)
        if (!tokenStore.isRealLogin()) return
        send(token)
    }

    /**
     * Any platform other than "ios" registers as "android".
     */
    private fun pushPlatform(): String =
        when (appPlatform()) {
            "ios" -> "ios"
            else -> "android"
        }
}
