package uz.clubtime.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uz.clubtime.core.analytics.Analytics
import uz.clubtime.core.prefs.AppPreferences

/**
 * Holder for the Bearer token plus the prefs persistence. The token is
 * exposed reactively; the HTTP client reads it through [current].
 */
class TokenStore(
    private val prefs: AppPreferences,
) {
    /**
     * Starts from the persisted token, so a stored login is live before any set call.
     */
    private val _token = MutableStateFlow(prefs.token)
    val token: StateFlow<String?> = _token.asStateFlow()

    fun current(): String? = _token.value
    /**
     * Read straight from prefs; the refresh token has no reactive copy.
     */
    fun currentRefresh(): String? = prefs.refreshToken

    /**
     * Настоящий (сетевой) логин, а не тихий офлайн-анонимный.
     */
    fun isRealLogin(): Boolean = _token.value.let { it != null && it != OFFLINE_TOKEN }

    /**
     * Omitting refresh keeps the stored refresh token; prefs are written before the flow, so
     * collectors see a persisted value.
     */
    fun set(access: String?, refresh: String? = prefs.refreshToken) {
        prefs.token = access
        prefs.refreshToken = refresh
        _token.value = access
        Analytics.setUserId(Analytics.accountOf(access))
    }

    /**
     * Both tokens are dropped, so no refresh is possible afterwards.
     */
    fun clear() {
        prefs.token = null
        prefs.refreshToken = null
        _token.value = null
        Analytics.setUserId(null) // до логина события — анонимные
    }

    companion object {
        /** Маркер офлайн-входа; см. [isRealLogin]. */
        const val OFFLINE_TOKEN = "dev.local.offline.token"
    }
}
