package uz.clubtime.presentation.components

import androidx.compose.runtime.MutableState
import uz.clubtime.core.util.ClockGuard
import uz.clubtime.data.remote.api.TimeClubApi

private suspend fun clockGuardCheck(
    api: TimeClubApi,
    checking: MutableState<Boolean>,
    stillWrong: MutableState<Boolean>,
) {
    // Clear the previous skew and ask the server again.
    val before = ClockGuard.skewMs.value
    ClockGuard.reset()
    // Any failure of the health call counts as offline.
    val online = runCatching { api.health() }.getOrDefault(false)
    checking.value = false

    if (!online) {
        // Offline: keep the lock by recording a bad result
        // (previous skew, otherwise just over an hour).
        ClockGuard.onServerTime(serverMs = 0L, localMs = before ?: (60 * 60 * 1000L + 1))
        stillWrong.value = true
    }
}
