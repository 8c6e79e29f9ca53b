package uz.clubtime.data.tuya.lan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.TuyaLanHintDto
import uz.clubtime.data.remote.dto.TuyaLanHintsDto
import uz.clubtime.data.tuya.isoToMs

/**
 * Bu qurilmada topilgan Tuya qurilma manzillarini (devId→IP/versiya) server bilan sinxronlaydi:
 *  - **push**: lokal topilgan manzillar jamlanadi va 5 daqiqada bir (yoki o‘zgarganda darhol)
 *    serverga yuboriladi;
 *  - **pull**: serverdagi manzillar tortib olinadi va lokal [TuyaLanRegistry] ga qo‘shiladi.
 */
class TuyaLanHintSync(
    private val api: TimeClubApi,
    private val registry: TuyaLanRegistry,
) {
    private var job: Job? = null
    private var lastPushed: Map<String, LanInfo> = emptyMap()
    private var lastPushAt: Long = 0

    fun start(scope: CoroutineScope) {
        // A second call while the collector runs is ignored, so only one collector exists.
        if (job?.isActive == true) return
        job = scope.launch {
            // Registr o‘zgarganda pushni qayta qurib chiqamiz (o‘zgarish bo‘lmasa pushIfNeeded skip qiladi)
            registry.devices.collect { pushIfNeeded() }
        }
    }

    /** Serverdagi manzillarni lokal registrga qo‘shadi. */
    suspend fun pull() {
        // Any API failure is swallowed and the registry is left untouched.
        val dto = runCatching { api.getTuyaLanHints() }.getOrNull() ?: return
        dto.devices.forEach { h ->
            registry.mergeRemote(h.deviceId, h.ip, h.version, isoToMs(h.seenAt))
        }
    }

    /**
     * Lokal topilganlarni serverga yuboradi. Hech narsa o‘zgarmagan bo‘lsa va [PUSH_INTERVAL_MS]
     * o‘tmagan bo‘lsa — yubormaydi.
     */
    suspend fun pushIfNeeded(force: Boolean = false) {
        // Only locally discovered entries are pushed; entries merged from the server are never
        // echoed back.
        val local = registry.devices.value.filterValues { it.source == "local" }
        // With nothing local there is nothing to send, and lastPushed stays as it was.
        if (local.isEmpty()) return
        val now = ServerClock.now().toEpochMilliseconds()
        val changed = local.any { (id, info) ->
            val prev = lastPushed[id]
            prev == null || prev.ip != info.ip || prev.version != info.version
        }
        // Without force or a changed IP/version, a push goes out only once PUSH_INTERVAL_MS has
        // passed since the last successful one, so seenAt refreshes at most every five minutes.
        if (!force && !changed && now - lastPushAt < PUSH_INTERVAL_MS) return

        val devices = local.map { (id, info) ->
            TuyaLanHintDto(
                deviceId = id,
                ip = info.ip,
                version = info.version,
                seenAt = Instant.fromEpochMilliseconds(info.lastSeenMs).toString(),
            )
        }
        val ok = runCatching { api.putTuyaLanHints(TuyaLanHintsDto(devices)) }
        println("[TuyaLan] manzillar serverga: ${local.size} ta → ${if (ok.isSuccess) "OK" else "xato: ${ok.exceptionOrNull()?.message}"}")
        // Baseline and timestamp move only on success, so a failed push is retried on the next
        // registry emission instead of being treated as sent.
        if (ok.isSuccess) {
            lastPushed = local
            lastPushAt = now
        }
    }

    companion object {
        /**
         * 5 × 60,000 = 300,000 ms.
         */
        const val PUSH_INTERVAL_MS = 5 * 60_000L
    }
}
