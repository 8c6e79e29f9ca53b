package uz.clubtime.data.tuya.lan

import kotlinx.serialization.Serializable

/**
 * Where the device's LAN endpoint was discovered.
 *
 * @property ip      IPv4 address of the device on the local network.
 * @property version Tuya LAN protocol version of the device.
 * @property lastSeenMs Epoch millis at which the endpoint was last observed,
 *                      `0` when unknown.
 * @property source  Where the endpoint came from — see [SOURCE_LOCAL] and
 *                   [SOURCE_REMOTE] for the recognised values.
 */
@Serializable
data class LanInfo(
    val ip: String,
    val version: String,
    val lastSeenMs: Long = 0L,
    val source: String = SOURCE_LOCAL,
) {
    /**
     * Source values are stored as serialized strings, so renaming these constants breaks
     * previously persisted LanInfo entries.
     */
    companion object {
        /** Endpoint was discovered on the local network. */
        const val SOURCE_LOCAL = "local"

        /** Endpoint was supplied remotely. */
        const val SOURCE_REMOTE = "remote"
    }
}
