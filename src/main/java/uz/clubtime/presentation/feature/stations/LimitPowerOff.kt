package uz.clubtime.presentation.feature.stations

import kotlinx.datetime.Instant
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.repository.StationRepository

// Авто-выключение станции, когда сессия доходит до лимита.
// Срабатывает разово на переход в OVER (по ключу станция|сессия|cap); если лимит сессии
// изменился, питание включается обратно. Учитываются только станции с привязанной
// розеткой (tuyaDeviceId). Обработанные ключи хранятся в [AppPreferences.autoOffKeys],
// чтобы пережить рестарт приложения.
class LimitPowerOff(
    private val repo: StationRepository,
    private val prefs: AppPreferences,
    private val plugs: PlugController? = null,
) {
    // Ключи уже обработанных сессий.
    private val done = prefs.autoOffKeys.toMutableSet()

    suspend fun check(stations: List<Station>, now: Instant) {
        // Only the controller device switches power or sets timers.
        if (!prefs.isController) return
        if (!prefs.autoOffAtLimit) {
            // Авто-выкл отключён — снять countdown-таймеры на розетках.
            plugs?.syncCountdowns(emptyMap())
            return
        }
        plugs?.run {
            // Countdown-таймеры розеток по времени до лимита.
            syncCountdowns(stations.mapNotNull { s -> s.tuyaDeviceId?.let { it to secondsToLimit(s, now) } }.toMap())
        }
        var changed = false
        val open = mutableSetOf<String>()   // ключи текущих сессий
        for (s in stations) {
            val session = s.session ?: continue
            if (s.tuyaDeviceId == null) continue
            // A blank uid falls back to the start time, so the key stays the same for the same
            // session across calls.
            val base = "${s.id}|${session.uid.ifBlank { session.startedAt.epochSeconds.toString() }}|"
            open += base
            val capPart = session.cap?.let { "${it.type}:${it.amount}:${it.untilClock}" } ?: "-"
            val key = base + capPart
            // The trailing "|" in base stops a station id like "1" from matching the keys of
            // station "12".
            val seen = done.firstOrNull { it.startsWith(base) }   // ключ этого же сеанса, если уже обработан
            val over = effectiveState(s, now) == SessionState.OVER
            if (over) {
                // A session that is OVER and has no stored key is powered off exactly once; later
                // calls find the key and skip it.
                if (seen == null) {
                    // Лимит достигнут впервые — выключить питание.
                    repo.setPower(s.id, false)
                    done += key
                    changed = true
                } else if (seen != key) {
                    // Лимит сеанса изменился — запомнить новый ключ без повторного выключения.
                    done -= seen
                    done += key
                    changed = true
                }
            } else if (seen != null && seen != key) {
                // Лимит продлили — вернуть питание и забыть прежний ключ.
                repo.setPower(s.id, true)
                done -= seen
                changed = true
            }
        }
        // Убрать ключи завершившихся сессий.
        if (done.removeAll { d -> open.none { d.startsWith(it) } }) changed = true
        // Preferences are written only when the set actually changed.
        if (changed) prefs.autoOffKeys = done
    }
}
