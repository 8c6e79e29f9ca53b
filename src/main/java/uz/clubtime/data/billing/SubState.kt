package uz.clubtime.data.billing

import kotlinx.datetime.Instant
import uz.clubtime.core.util.ServerClock

/**
 * Статус подписки. `expiresAt == 0` — срок не задан.
 */
data class SubState(
    val planCode: String?,
    val planName: String?,
    val maxStations: Int,
    val expiresAt: Long,
    @get:JvmName("isTrialValue") val isTrial: Boolean,
    /** Период плана; "LIFETIME" — бессрочная подписка. null = без периода. */
    val period: String? = null,
    /** Источник подписки. null = не указан. */
    val source: String? = null,
) {
    /** Платная активная подписка: не пробная, с заданным сроком и с правом записи. */
    val isPaidActive: Boolean get() = !isTrial && expiresAt > 0 && canWrite()

    /** LIFETIME-подписка определяется по period. */
    fun isTrial(): Boolean = isTrial

    val isLifetime: Boolean
        get() = period == "LIFETIME"

    /** Активна (или ещё в grace-окне) и время лицензии свежее. false → запись заблокирована (read-only). */
    fun canWrite(now: Instant = ServerClock.now()): Boolean =
        (expiresAt == 0L || now.toEpochMilliseconds() < expiresAt + GRACE_MS) &&
            ServerClock.licenseFresh(now)                // без свежего источника времени — read-only

    /** Дней до конца пробного/оплаченного периода (для баннера). 0 = нет даты/истекло. */
    fun daysLeft(now: Instant = ServerClock.now()): Int {
        // Zero means no date, so no countdown is shown even though canWrite allows writing.
        if (expiresAt == 0L) return 0
        val ms = expiresAt - now.toEpochMilliseconds()
        // An already expired date also returns 0, never a negative count.
        if (ms <= 0) return 0
        // Ceiling division, so any partial day counts as a whole one: 1 ms left gives 1, and
        // 86_400_001 ms left gives 2.
        return ((ms + DAY_MS - 1) / DAY_MS).toInt()
    }

    private companion object {
        /** Grace-окно после expiresAt, в течение которого запись ещё разрешена (3 дня). */
        @Deprecated("Биллинговый grace снят")
        const val GRACE_MS: Long = 3L * 24 * 3_600_000
        private const val DAY_MS = 86_400_000L
    }
}
