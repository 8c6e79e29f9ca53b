package uz.clubtime.presentation.components

import uz.clubtime.core.util.ClockGuard
import uz.clubtime.data.remote.api.TimeClubApi

internal suspend fun recheckClock(
    api: TimeClubApi,
    setChecking: (Boolean) -> Unit,
    setStillWrong: (Boolean) -> Unit,
) {
    // Clear the previous skew and ask the server again.
    val before = ClockGuard.skewMs.value
    ClockGuard.reset()
    // Any failure of the health call counts as offline.
    val online = runCatching { api.health() }.getOrDefault(false)
    setChecking(false)

    if (!online) {
        // Offline: keep the lock by recording a bad result
        // (previous skew, otherwise just over an hour).
        ClockGuard.onServerTime(serverEpochMs = 0L, deviceEpochMs = before ?: (60 * 60 * 1000L + 1))
        setStillWrong(true)
    }
}
