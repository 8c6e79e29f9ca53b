package uz.clubtime.core.util

import kotlin.math.abs
import kotlin.math.max
import kotlin.time.TimeSource
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.prefs.AppPreferences

/**
 * Server-vaqti + anti-fast-forward soati.
 */
object ServerClock {
    /**
     * Qurilma vaqti manbai. Default — `Clock.System.now()`.
     */
    internal var deviceNowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() }

    private var prefs: AppPreferences? = null
    @Volatile private var offsetMs: Long = 0
    @Volatile private var floorMs: Long = 0

    /** Litsenziya bloki uchun maksimal **offlayn** muddat (7 kun). */
    private const val LICENSE_MAX_OFFLINE_MS = 7L * 24 * 3_600_000

    // Monotonik referens: oxirgi asos vaqti + monoton soat oralig'i.
    @Volatile private var monoBaseMs: Long = 0
    private var monoMark: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()

    @Volatile private var lastPersistedHighMs: Long = 0

    // Oxirgi SERVER bog'lanish vaqti — litsenziya muddati shundan hisoblanadi.
    @Volatile private var lastContactMs: Long = 0

    fun attach(preferences: AppPreferences) {
        prefs = preferences
        offsetMs = preferences.serverTimeOffsetMs
        floorMs = preferences.serverTimeFloorMs
        lastContactMs = preferences.serverLastContactMs
        // Mono-referensni saqlangan floor va saqlangan yuqori qiymatdan tiklash.
        lastPersistedHighMs = preferences.localTimeHighMs
        // Restarts the monotonic reference at the larger of the saved floor and saved high mark,
        // so a device clock set back while the app was closed cannot pull now() below either
        // value.
        monoBaseMs = maxOf(floorMs, lastPersistedHighMs)
        monoMark = TimeSource.Monotonic.markNow()
        ClockGuard.checkOffline(deviceNowMs(), floorMs)
    }

    /** Server vaqtidan o'rnatdi: bog'lanish vaqti yangilanadi va mono-referens yangilanadi. */
    fun sync(serverEpochMs: Long) {
        if (serverEpochMs > floorMs) {
            floorMs = serverEpochMs
            prefs?.serverTimeFloorMs = serverEpochMs
        }
        // Mono-referensni server vaqtiga (yoki undan katta mahalliy vaqtga) qayta asoslash.
        monoBaseMs = serverEpochMs.coerceAtLeast(localNowMs())
        monoMark = TimeSource.Monotonic.markNow()
        // Litsenziya bog'lanish vaqti — faqat server-vaqtidan; ko'pi bilan har daqiqada saqlanadi.
        if (serverEpochMs - lastContactMs > 60_000L) {
            lastContactMs = serverEpochMs
            prefs?.serverLastContactMs = serverEpochMs
        }
        ClockGuard.onServerTime(serverEpochMs, deviceNowMs())
        val newOffset = serverEpochMs - deviceNowMs()
        // anti-thrash
        if (abs(newOffset - offsetMs) < 1_000) return
        offsetMs = newOffset
        prefs?.serverTimeOffsetMs = newOffset
    }

    /**
     * Ishonchli soat: max(qurilma+offset, floor, mono-referens).
     * Server flor va monoton oqish qurilma vaqti yolg'on bo'lsa ham pastlikka qaytarilmaydi.
     */
    fun now(): Instant {
        val fromDevice = deviceNowMs() + offsetMs
        val monoNow = localNowMs()
        // Mono-referensni har ~1 daqiqada diskka yozish (restart bardoshliligi).
        if (monoNow - lastPersistedHighMs > 60_000L) {
            lastPersistedHighMs = monoNow
            prefs?.localTimeHighMs = monoNow
        }
        val monotone = max(floorMs, monoNow)
        return Instant.fromEpochMilliseconds(max(fromDevice, monotone))
    }

    private fun localNowMs(): Long =
        monoBaseMs + monoMark.elapsedNow().inWholeMilliseconds

    /**
     * Litsenziya bloki uchun: oxirgi server bog'lanishidan beri 7 kundan oshmaganmi?
     * Bog'lanish hali bo'lmagan bo'lsa — true.
     */
    fun licenseFresh(now: Instant = ServerClock.now()): Boolean {
        // Zero means no server contact has been recorded, and the license is then treated as
        // fresh.
        if (lastContactMs == 0L) return true // hali server bog'lanishi bo'lmagan
        return (now.toEpochMilliseconds() - lastContactMs) <= LICENSE_MAX_OFFLINE_MS
    }

    /** Server va qurilma vaqti orasidagi farq (ms). */
    val skewMs: Long get() = offsetMs
}
