package uz.clubtime.domain.model

/**
 * Tuya connector state, identified by its string [code].
 * Unrecognised codes map to [UNKNOWN].
 */
enum class TuyaLinkState(val code: String) {
    /**
     * Codes must stay unique, since fromCode returns the first match.
     */
    OK("ok"),
    NO_DEVICES("no_linked_account"),
    API_NOT_SUBSCRIBED("api_not_subscribed"),
    PLAN_EXPIRED("plan_expired"),
    BAD_KEYS("bad_keys"),
    NETWORK("network"),
    UNKNOWN("unknown");

    /** OK and NO_DEVICES both count as healthy. */
    val healthy: Boolean get() = this == OK || this == NO_DEVICES

    companion object {
        /**
         * A null or unrecognised code yields UNKNOWN rather than throwing.
         */
        fun fromCode(code: String?): TuyaLinkState =
            entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
