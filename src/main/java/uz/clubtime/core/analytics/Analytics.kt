package uz.clubtime.core.analytics

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Thin multi-sink wrapper. Common code calls these helpers; each platform
 * installs its own sink at startup.
 *
 * Event and param names use snake_case.
 */
object Analytics {

    /**
     * Replaced wholesale on install, so event loops iterate a stable list snapshot rather than a
     * list being mutated.
     */
    private var sinks: List<AnalyticsSink> = emptyList()

    /** Last user id passed to the sinks. [userIdSent] lets the very first call
     *  through, even when the id is null. */
    private var userId: String? = null
    private var userIdSent: Boolean = false

    fun install(sink: AnalyticsSink) {
        sinks = sinks + sink
    }

    /** Fire-and-forget; never throws (a sink failure must not affect the app). */
    fun event(name: String, params: Map<String, Any?> = emptyMap()) {
        if (sinks.isEmpty()) return
        // Null params are dropped here, so sinks never receive null values even though the map
        // type allows them.
        val clean = params.filterValues { it != null }
        // Each sink is wrapped separately, so one failing sink neither stops the others nor
        // reaches the caller.
        sinks.forEach { runCatching { it.event(name, clean) } }
    }

    fun screen(name: String) {
        event(Ev.SCREEN_VIEW, mapOf(P.SCREEN_NAME to name, P.SCREEN_CLASS to name))
    }

    /** Named screen from a nav key (`LoginRoute` → "Login"). */
    fun screenOf(key: Any) {
        // Anonymous classes have no simple name, so nothing is sent for them; a key named just
        // "Route" yields an empty screen name.
        key::class.simpleName?.removeSuffix("Route")?.let(::screen)
    }

    /**
     * Identify/clear the active user across sinks.
     *
     * Repeated calls with the same id are skipped; the first call always goes
     * through. Null clears the user (e.g. on sign-out).
     */
    fun setUserId(id: String?) {
        // Without the flag, a first call with null would match the initial null and be skipped.
        if (userIdSent && id == userId) return
        userId = id
        userIdSent = true
        sinks.forEach { runCatching { it.setUserId(id) } }
    }

    fun setUserProperty(name: String, value: String?) {
        sinks.forEach { runCatching { it.setUserProperty(name, value) } }
    }

    /**
     * Account id from the JWT access-token `sub` claim.
     * Decodes the payload WITHOUT verifying the signature — the client only needs
     * to know *which* account is logged in. Returns null if the token is
     * missing/unparseable.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun accountOf(token: String?): String? {
        // The payload is the second dot-separated segment; a token with no dot gives null here.
        val payload = token?.split('.')?.getOrNull(1) ?: return null
        val json = runCatching {
            // JWT segments are unpadded base64url, so padding is optional rather than required.
            Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
                .decode(payload).decodeToString()
        }.getOrNull() ?: return null
        // Only a string-valued "sub" matches; a numeric sub, or an escaped quote inside it, is not
        // handled by this pattern.
        return Regex("\"sub\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.get(1)
    }

    // Convenience emitters.
    fun purchase(method: String, plan: String?, value: Double?, currency: String) =
        event(Ev.PURCHASE, mapOf(P.METHOD to method, P.ITEM_ID to plan, P.VALUE to value, P.CURRENCY to currency))

    /**
     * A null plan or value is dropped by event(), so the sink sees only the remaining params.
     */
    fun beginCheckout(method: String, plan: String?, value: Double?, currency: String) =
        event(Ev.BEGIN_CHECKOUT, mapOf(P.METHOD to method, P.ITEM_ID to plan, P.VALUE to value, P.CURRENCY to currency))

    /** Event names. */
    object Ev {
        const val SCREEN_VIEW = "screen_view"
        const val LOGIN = "login"
        const val SIGN_UP = "sign_up"
        const val JOIN_GROUP = "join_group"
        const val TUTORIAL_BEGIN = "tutorial_begin"
        const val TUTORIAL_COMPLETE = "tutorial_complete"
        const val TABLE_START = "table_start"
        const val FIRST_TABLE = "first_table"
        const val SHIFT_CLOSE = "shift_close"
        const val PAYWALL_VIEW = "paywall_view"
        const val BEGIN_CHECKOUT = "begin_checkout"
        const val PURCHASE = "purchase"
    }

    object P {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
        const val METHOD = "method"
        const val ITEM_ID = "item_id"
        const val VALUE = "value"
        const val CURRENCY = "currency"
        const val PLAN = "plan"
    }

    object U {
        const val APP_LANGUAGE = "app_language"
        const val CLUB_ROLE = "club_role"
        const val PLAN = "plan"
    }
}
