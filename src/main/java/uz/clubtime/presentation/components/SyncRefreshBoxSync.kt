package uz.clubtime.presentation.components

import androidx.compose.runtime.MutableState

import uz.clubtime.data.sync.SyncManager

/** Jeden sync pokus; příznak obnovování se vynuluje vždy, i po chybě. */
internal suspend fun syncAndClearRefreshing(sync: SyncManager, refreshing: MutableState<Boolean>) {
    // Every Throwable is swallowed, so a failed sync does not reach the caller.
    try {
        sync.syncNow()
    } catch (e: Throwable) {
        // Chyba se ignoruje.
    }
    // Runs after success or failure, so the refresh indicator always clears.
    refreshing.value = false
}
