package uz.clubtime.data.tuya

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.tuya.lan.LanSwitcher
import uz.clubtime.data.tuya.lan.TuyaLanRegistry

/** Result of one plug switch: [message] says why it failed. */
data class PlugOutcome(val ok: Boolean, val message: String = "")

/**
 * Switches plugs LAN first: a device with a known LAN address and local key that is not marked
 * cold goes through [lan]; otherwise, or when the LAN attempt fails (the device is then marked
 * cold), through the cloud [TuyaClient]. LAN mode "cloud" (prefs.tuyaLanMode) skips the LAN.
 * Also keeps each plug's off-countdown in step with the time left to a session's limit.
 */
class PlugController(
    private val cloud: TuyaClient,
    val lan: LanSwitcher,
    private val registry: TuyaLanRegistry,
    private val prefs: AppPreferences,
) {
    /** Countdown seconds last sent per device, with the time they were sent. */
    private val armed = mutableMapOf<String, Pair<Int, Long>>()
    /**
     * Devices without a countdown spec. They are skipped for the life of this instance.
     */
    private val unsupported = mutableSetOf<String>()
    /**
     * Guards armed and unsupported, which are only touched from syncCountdowns.
     */
    private val countdownMutex = Mutex()

    /** The switch DP index from the device's switch code: `switch_2` → 2, `switch`/unknown → 1. */
    fun dpFor(deviceId: String): Int =
        prefs.tuyaSwitchCodes[deviceId]?.substringAfter("switch_", "")?.toIntOrNull() ?: 1

    /**
     * Returns null to force the cloud path: either the mode is "cloud" or the device is cold.
     */
    private fun lanTarget(deviceId: String) =
        if (prefs.tuyaLanMode == "cloud" || registry.isCold(deviceId)) null else registry.target(deviceId)

    suspend fun setSwitch(deviceId: String, on: Boolean): PlugOutcome {
        lanTarget(deviceId)?.let { target ->
            if (lan.setSwitch(target, dpFor(deviceId), on).isSuccess) return PlugOutcome(true)
            // After a LAN failure the device is marked cold, and the same call falls through to
            // the cloud.
            registry.markCold(deviceId)
        }
        return when (val r = cloud.setSwitch(deviceId, on)) {
            is TuyaResult.Ok -> PlugOutcome(true)
            is TuyaResult.Err -> PlugOutcome(false, r.message)
        }
    }

    /** Live on/off of each device (LAN read, else the cloud status); a failed read keeps the device. */
    suspend fun refreshStates(devices: List<TuyaDevice>): List<TuyaDevice> = coroutineScope {
        devices.map { d ->
            async {
                val target = lanTarget(d.id)
                // A LAN-reachable device is read only over the LAN; the cloud is not asked as a
                // fallback here.
                if (target != null) return@async refreshDevice(this@PlugController, target, d)
                when (val r = cloud.isOn(d.id)) {
                    is TuyaResult.Ok -> d.copy(on = r.value, online = true)
                    is TuyaResult.Err -> d
                }
            }
        }.awaitAll()
    }

    /**
     * Arms each plug's off-countdown to the seconds left to its limit (null or ≤ 0: none) and
     * clears the countdowns of plugs no longer listed. A countdown already running is resent only
     * when it drifts from the wanted value by more than [DRIFT_SEC].
     */
    suspend fun syncCountdowns(secondsToLimit: Map<String, Long?>) = countdownMutex.withLock {
        // Without cloud configuration nothing is armed or cleared, not even over the LAN.
        if (!cloud.isConfigured()) return@withLock
        val now = ServerClock.now().toEpochMilliseconds()
        // Devices dropped from the map get a zero countdown, which clears them.
        for (id in armed.keys - secondsToLimit.keys) setCountdown(id, 0)
        for ((id, secs) in secondsToLimit) {
            // A null or non-positive limit means no countdown (0).
            val want = secs?.takeIf { it > 0 }?.toInt() ?: 0
            // Estimated remaining time: 600 s armed 100 s ago leaves 500.
            val left = armed[id]?.let { (value, at) -> value - ((now - at) / 1000).toInt() }
            // Nothing armed and nothing wanted, so there is nothing to send.
            if (want == 0 && left == null) continue
            // With 500 left, a wanted 510 (drift 10 ≤ 15) is skipped and 520 is resent. A wanted 0
            // always clears an armed plug.
            if (left != null && want > 0 && kotlin.math.abs(left - want) <= DRIFT_SEC) continue
            setCountdown(id, want)
        }
    }

    private suspend fun setCountdown(deviceId: String, seconds: Int): CountdownOutcome {
        if (deviceId in unsupported) return CountdownOutcome.UNSUPPORTED
        // A fetched spec is cached in prefs. An error is not cached and is retried next time; an
        // empty answer marks the device unsupported.
        val spec = prefs.tuyaCountdownSpecs[deviceId] ?: when (val r = cloud.countdownSpec(deviceId)) {
            is TuyaResult.Err -> return CountdownOutcome.FAILED
            is TuyaResult.Ok -> r.value?.also { prefs.tuyaCountdownSpecs = prefs.tuyaCountdownSpecs + (deviceId to it) }
        }
        if (spec == null) {
            unsupported += deviceId
            return CountdownOutcome.UNSUPPORTED
        }
        // An over-long countdown is not sent, and armed keeps its previous entry.
        if (seconds > spec.max) return CountdownOutcome.TOO_LONG
        // LAN first, then the cloud when there is no target or the LAN call fails. A failure here
        // does not mark the device cold.
        val viaLan = lanTarget(deviceId)?.let { lan.setNumber(it, spec.dp, seconds).isSuccess } == true
        if (!viaLan && cloud.sendNumber(deviceId, spec.code, seconds) is TuyaResult.Err) return CountdownOutcome.FAILED
        // The send time is stored so the next round can estimate what is left.
        if (seconds > 0) armed[deviceId] = seconds to ServerClock.now().toEpochMilliseconds() else armed -= deviceId
        return CountdownOutcome.OK
    }

    companion object {
        const val DRIFT_SEC = 15
    }
}
