package uz.clubtime.domain.model

import kotlinx.serialization.Serializable

/** Health of the Tuya cloud link, kept in prefs. Times are epoch millis (0 = never). */
@Serializable
data class TuyaLinkStatus(
    val status: String,
    val region: String? = null,
    val deviceCount: Int = 0,
    val onlineCount: Int = 0,
    val lastCheckedAt: Long = 0L,
    val lastOkAt: Long = 0L,
    val lastErrorCode: String? = null,
    val lastErrorMessage: String? = null,
) {
    /**
     * Derived from status on every read and has no backing field, so it is never serialized; only
     * status is stored.
     */
    val state: TuyaLinkState get() = TuyaLinkState.fromCode(status)
}
