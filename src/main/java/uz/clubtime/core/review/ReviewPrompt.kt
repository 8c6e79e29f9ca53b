package uz.clubtime.core.review

import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.first
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.domain.model.SessionLog

/**
 * Decides WHEN to ask the device to show the store review sheet; ask SPARINGLY.
 *
 * Trigger points:
 *  - [afterShift]        once a shift reached at least [SHIFT_SESSIONS] sessions.
 *  - [afterSessionClosed] a session close, gated so we never pester a brand
 *                         new operator: nothing is asked within [WARM_UP] of the first
 *                         observation; after that we prompt only once the device has
 *                         logged non-voided sessions across [ACTIVE_DAYS] distinct local
 *                         days within the last [LOOKBACK].
 *
 * Then per-device: at most one ask per [REASK_AFTER]. Whether the store actually
 * surfaces the sheet is the store's call; we just never press.
 */
class ReviewPrompt(
    private val prefs: AppPreferences,
    private val store: StoreReview,
    private val logs: SessionLogLocalDataSource,
    private val now: () -> Instant = { ServerClock.now() },
) {
    /** Called after a shift with the number of sessions it closed. */
    fun afterShift(sessions: Int) {
        if (sessions >= SHIFT_SESSIONS) ask()
    }

    /**
     * Called after a session close. Cheap to call often:
     * the early warm-up window short-circuits before touching the session log.
     */
    suspend fun afterSessionClosed() {
        val t = now()
        val installedAt = prefs.reviewClockStart
        // Zero means the warm-up clock has not started yet. This first call only stores the time
        // and returns, so it never asks.
        if (installedAt == 0L) { // first ever observation: start the clock, don't ask yet
            prefs.reviewClockStart = t.toEpochMilliseconds()
            return
        }
        // Example: if the clock started on day 0, every close before day 7 returns here without
        // reading the session log.
        if (t - Instant.fromEpochMilliseconds(installedAt) < WARM_UP) return
        if (!due(t)) return // cheap reject before reading the session log

        val tz = TimeZone.currentSystemDefault()
        val sessions = runCatching {
            // At most 1000 logs are read. If the read fails, it counts as no sessions, so the
            // method does not ask rather than throwing.
            logs.observeBetween(t - LOOKBACK, t, limit = 1000L).first()
        }.getOrDefault(emptyList())
        // Counts distinct calendar dates in the device's current time zone. Three sessions on one
        // date count as 1 active day.
        val activeDays = sessions
            .filter { !it.voided }
            .map { it.startedAt.toLocalDateTime(tz).date }
            .toSet().size
        if (activeDays >= ACTIVE_DAYS) ask()
    }

    private fun due(t: Instant): Boolean {
        val lastAsk = prefs.reviewAskedAt
        // Zero means the device has never been asked. Otherwise it needs at least 120 days since
        // the last recorded ask.
        return lastAsk == 0L || t - Instant.fromEpochMilliseconds(lastAsk) >= REASK_AFTER
    }

    private fun ask() {
        val t = now()
        // Checked again here because afterShift reaches this without the earlier due check.
        if (!due(t)) return // at most one ask per REASK_AFTER
        // Stored before the request, so a failing store call still counts as an ask and is not
        // retried for REASK_AFTER.
        prefs.reviewAskedAt = t.toEpochMilliseconds()
        // best-effort – never fail the caller over a review
        runCatching { store.request() }
    }

    companion object {
        /** Sessions-closed threshold that counts as a "clean shift well used". Tunable. */
        const val SHIFT_SESSIONS = 5

        /** Distinct active days required before session closes may trigger the ask. Tunable. */
        const val ACTIVE_DAYS = 3

        val WARM_UP = 7.days
        val LOOKBACK = 14.days

        /** Minimum gap between asks per device. Tunable. */
        val REASK_AFTER = 120.days
    }
}
