/*
 * Polls the stations every 10 seconds on the given scope and posts reminders about session limits,
 * sessions left open for days, and a subscription that is about to end. One loop launched by
 * start() reads the station list, passes it to LimitPowerOff, and compares each station's
 * effective state with the previous tick to spot limit transitions. Previous states and cap
 * signatures live only in maps local to start(), while the once-per-session warning keys and the
 * subscription key are saved in preferences. Both reminder paths post through Notifier only when
 * notifications are enabled, but always try to record the entry in the local notification store.
 */
package uz.clubtime.presentation.feature.stations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.notify.Notifier
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.domain.model.AppNotification
import uz.clubtime.domain.model.NotificationKind
import uz.clubtime.domain.model.NotificationSource
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.repository.StationRepository

/**
 * Следит за станциями и уведомляет, когда:
 *  1) сессия приближается к лимиту или уже перешла за него;
 *  2) сессия идёт слишком долго (порог по дням);
 *  3) у подписки до конца осталось 1–3 дня.
 */
class ReminderWatcher(
    private val repo: StationRepository,
    private val notifier: Notifier,
    private val prefs: AppPreferences,
    private val notifications: NotificationLocalDataSource,
    private val subscription: SubscriptionManager,
    private val scope: CoroutineScope,
    private val plugs: PlugController? = null,
) {
    /**
     * Guards start() so that a second call returns without launching a second loop.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true
        // These maps are keyed by station id and are rebuilt empty on each process start, so the
        // first tick after a restart only records states and posts nothing.
        val lastState = mutableMapOf<String, SessionState>()
        // Holds a text signature of each station's session cap, or "-" when there is none, so a
        // changed limit can be detected.
        val lastCap = mutableMapOf<String, String>()
        // Ключи уже отправленных напоминаний хранятся в настройках и переживают рестарт.
        val longFired = prefs.longWarnedKeys.toMutableSet()
        // Built once before the loop and given the fresh station list and current time on every
        // tick.
        val limitPower = LimitPowerOff(repo, prefs, plugs)
        scope.launch {
            // тик каждые 10 с: очистка раз в час, проверка подписки раз в минуту
            var ticks = 0
            // Counting starts at 0, so purging and the subscription check both run on the very
            // first pass: 360 ticks of 10 s make an hour, and 6 ticks make a minute.
            while (isActive) {
                val now = Clock.System.now()
                if (ticks % 360 == 0) runCatching { notifications.purgeOld() }
                if (ticks % 6 == 0) runCatching { checkSubscription() }
                ticks++
                val stations = runCatching { repo.observeStations().first() }.getOrDefault(emptyList())
                // The strings are resolved on every tick, so a language change shows up on the
                // next tick.
                val s = stringsFor(prefs.language)
                runCatching { limitPower.check(stations, now) }
                for (st in stations) {
                    val cur = effectiveState(st, now)
                    val cap = st.session?.cap?.let { c ->
                        "${c.type}:${c.amount}:${c.untilClock}"
                    } ?: "-"
                    // put returns the old value, which is null the first time a station is seen,
                    // so that first tick always takes the reset branch. Example: the cap changes
                    // from "-" to a set limit, and the state is recorded without any notification,
                    // even if it is already OVER.
                    val prevCap = lastCap.put(st.id, cap)
                    if (prevCap != cap) {
                        // лимит только что выставили — не считаем переходом старого состояния
                        lastState[st.id] = cur; continue
                    }
                    val prev = lastState[st.id]
                    // переход в «переплата» → уведомление
                    if (cur == SessionState.OVER && prev != null && prev != SessionState.OVER) {
                        fire(st, s.msgLimitOver, NotificationKind.LIMIT_OVER)
                    } else if (cur == SessionState.APPROACHING && prev != SessionState.APPROACHING &&
                        prev != SessionState.OVER && prev != null) {
                        // переход в «скоро лимит» → уведомление
                        fire(st, s.msgLimitApproaching, NotificationKind.LIMIT_APPROACHING)
                    }
                    lastState[st.id] = cur

                    // сессия идёт N дней (пороги одноразовые)
                    val session = st.session
                    // Uses the stored station state, not the effective state computed above.
                    if (session != null && st.state != SessionState.FREE) {
                        // inWholeDays truncates, so 3 days 23 hours counts as 3.
                        val days = (now - session.startedAt).inWholeDays.toInt()
                        if (days < AUTO_STOP_DAYS) {
                            // Every threshold is checked on each tick. A session first seen at day
                            // 6 passes both 3 and 6 in the same tick, and the message shows the
                            // actual day count rather than d.
                            for (d in LONG_SESSION_WARN_DAYS) {
                                // ключ хранится в настройках и переживает рестарт
                                val key = "${st.id}:${session.startedAt.epochSeconds}:$d"
                                // add returns false for a key already present, so each threshold
                                // is saved and notified only once per session.
                                if (days >= d && longFired.add(key)) {
                                    prefs.longWarnedKeys = longFired
                                    fire(st, s.openForDays(days), NotificationKind.LONG_SESSION)
                                }
                            }
                        } else {
                            // сессия открыта слишком долго: закрываем её бесплатно (только на управляющем устройстве)
                            val key = "${st.id}:${session.startedAt.epochSeconds}:auto"
                            // On a device that is not the controller, the key is not added, so the
                            // auto-stop can still happen later on a controller. The key is saved
                            // before the notification and the stop call.
                            if (prefs.isController() && longFired.add(key)) {
                                prefs.longWarnedKeys = longFired
                                fire(st, s.autoStoppedMsg(AUTO_STOP_DAYS), NotificationKind.AUTO_STOP)
                                runCatching {
                                    repo.stopSession(
                                        stationId = st.id,
                                        payMethod = PayMethod.CASH,
                                        unpaid = true,
                                    )
                                }
                            }
                        }
                    }
                }
                delay(10_000)
            }
        }
    }

    /**
     * Reads the current value of the state flow; it does not wait for updates.
     */
    private suspend fun checkSubscription() {
        val sub = subscription.state.value
        // Returns early when expiresAt is 0, so no reminder is worked out for that state.
        if (sub.expiresAt == 0L) return
        val days = sub.daysLeft()
        // Example: 1 day left gives bucket 1, and 2 or 3 days give bucket 3. Zero, negative, or
        // more than 3 days return without posting.
        val bucket = when {
            days <= 1 && days > 0 -> 1
            days in 2..3 -> 3
            else -> return
        }
        // один ключ на срок и порог: одно сообщение, а не на каждой проверке
        val key = "${sub.expiresAt}:$bucket"
        // The key changes from "expiresAt:3" to "expiresAt:1" as the days run down, so one expiry
        // date yields at most two reminders.
        if (prefs.subWarnedKey == key) return
        prefs.subWarnedKey = key
        val s = stringsFor(prefs.language)
        val body = if (sub.isTrial) s.trialEndingBody(days) else s.subEndingBody(days)
        if (prefs.notificationsEnabled) notifier.postReminder("sub", s.subEndingTitle, body)
        // The entry is recorded even when notifications are off, and any failure is ignored.
        runCatching {
            notifications.record(
                AppNotification(
                    id = "n_${Clock.System.now().toEpochMilliseconds()}_sub",
                    ts = Clock.System.now(),
                    source = NotificationSource.APP,
                    kind = NotificationKind.INFO,
                    title = s.subEndingTitle,
                    body = body,
                    stationId = null,
                    isRead = false,
                ),
            )
        }
    }

    /**
     * Posts under the station id as the tag and the station name as the title, then records a
     * matching entry linked to that station.
     */
    private suspend fun fire(station: Station, body: String, kind: NotificationKind) {
        if (prefs.notificationsEnabled) {
            notifier.postReminder(station.id, station.name, body)
        }
        runCatching {
            notifications.record(
                AppNotification(
                    id = "n_${Clock.System.now().toEpochMilliseconds()}_${station.id}",
                    ts = Clock.System.now(),
                    source = NotificationSource.APP,
                    kind = kind,
                    title = station.name,
                    body = body,
                    stationId = station.id,
                    isRead = false,
                ),
            )
        }
    }

    private companion object {
        /** Пороги «сессия идёт N дней» — один раз на сессию. */
        val LONG_SESSION_WARN_DAYS = listOf(3, 6)
        /**
         * Once a session reaches 7 whole days, it stops getting day warnings and goes to the
         * auto-stop branch instead.
         */
        const val AUTO_STOP_DAYS = 7
    }
}
