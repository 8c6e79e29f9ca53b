/*
 * Keeps each device's last known LAN IP, protocol version, sighting time and source in a
 * StateFlow, saving the whole map to preferences after each update. Local sightings always
 * overwrite an entry, while remote ones apply only when newer. target pairs an entry with a stored
 * local key. A separate in-memory map marks devices cold for COLD_MS until they are seen again.
 */
package uz.clubtime.data.tuya.lan

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ServerClock

/**
 * Tuya qurilmalarining LAN manzillari reyestri.
 *
 * Manbalar:
 *   1. **Local** — shu qurilmada ko'rilgan e'lonlar
 *   2. **Remote** — boshqa qurilmadan kelgan ma'lumot (faqat yangiroq bo'lsa)
 */
class TuyaLanRegistry(private val prefs: AppPreferences) {

    private val _devices = MutableStateFlow<Map<String, LanInfo>>(prefs.tuyaLanInfo)
    val devices: StateFlow<Map<String, LanInfo>> =
        _devices.asStateFlow()

    /** Devices marked unreachable, mapped to the time until which they stay cold. */
    private val coldUntil = mutableMapOf<String, Long>()

    fun seen(deviceId: String, ip: String, version: String) {
        val seen = ServerClock.now().toEpochMilliseconds()
        val prev = _devices.value[deviceId]
        // Logs only when IP, version or source changed, but the sighting time below is refreshed
        // on every call.
        if (prev?.ip != ip || prev?.version != version || prev?.source != "local") {
            println("[TuyaLan] e'lon: $deviceId $ip v$version")
        }
        val next = _devices.value + (deviceId to LanInfo(ip, version, seen, "local"))
        _devices.value = next
        // A failed save is ignored, so the in-memory map can run ahead of the stored one.
        runCatching { prefs.tuyaLanInfo = next }
    }

    /** Boshqa qurilmadan kelgan ma'lumotni qo'shadi. */
    fun mergeRemote(deviceId: String, ip: String, version: String, seenMs: Long) {
        val cur = _devices.value[deviceId]
        // An equal timestamp is also rejected: stored 5000 and remote 5000 keeps the current
        // entry.
        if (cur != null && cur.lastSeenMs >= seenMs) return
        val next = _devices.value + (deviceId to LanInfo(ip, version, seenMs, "remote"))
        _devices.value = next
        runCatching { prefs.tuyaLanInfo = next }
    }

    fun target(deviceId: String): LanTarget? {
        val info = _devices.value[deviceId] ?: return null
        // Gives null when the key is missing or blank, or when the stored version string is not
        // 3.3, 3.4 or 3.5.
        val key = prefs.tuyaLocalKeys[deviceId]?.takeIf { it.isNotBlank() } ?: return null
        TuyaLanVersion.parse(info.version) ?: return null
        return LanTarget(info.ip, deviceId, key, info.version)
    }

    fun isRecent(deviceId: String, windowMs: Long = 120_000L): Boolean {
        val info = _devices.value[deviceId] ?: return false
        // Remote entries never count as recent, however fresh their time.
        if (info.source != "local") return false
        return ServerClock.now().toEpochMilliseconds() - info.lastSeenMs < windowMs
    }

    fun clear() {
        _devices.value = emptyMap()
        coldUntil.clear()
    }

    fun markCold(deviceId: String) {
        coldUntil[deviceId] = ServerClock.now().toEpochMilliseconds() + COLD_MS
    }

    fun isCold(deviceId: String): Boolean {
        val until = coldUntil[deviceId] ?: return false
        val seen = _devices.value[deviceId]?.lastSeenMs ?: 0L
        // Seen again after being marked cold: no longer cold
        if (seen > until - COLD_MS) {
            coldUntil.remove(deviceId)
            return false
        }
        return ServerClock.now().toEpochMilliseconds() < until
    }

    companion object {
        const val COLD_MS = 60_000L
    }
}
