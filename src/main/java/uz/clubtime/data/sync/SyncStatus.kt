package uz.clubtime.data.sync

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import uz.clubtime.core.prefs.AppPreferences

// Sinxronlash holati: oxirgi sinx vaqti, jarayon va signallar.
class SyncStatus(prefs: AppPreferences) {
    /**
     * Starts from the persisted value; markSynced only updates memory, not prefs.
     */
    private val _lastSyncAt = MutableStateFlow(prefs.lastSyncAt)
    val lastSyncAt: StateFlow<Long> = _lastSyncAt.asStateFlow()
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()
    // Sinx progressi. null — progress yo'q (sinx ketmayapti).
    private val _progress = MutableStateFlow<SyncProgress?>(null)
    val progress: StateFlow<SyncProgress?> = _progress.asStateFlow()

    // Obuna bloklangani haqida signal.
    private val _subBlocked = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val subBlocked: SharedFlow<Unit> = _subBlocked.asSharedFlow()

    // Serverdan yangi holat tortib olinganda signal.
    private val _pulled = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val pulled: SharedFlow<Unit> = _pulled.asSharedFlow()

    // Set by ShiftManager.loadOnce: the next pull takes the server's shift even on a controller.
    @Volatile var adoptShift = false

    fun notifySubscriptionBlocked() { _subBlocked.tryEmit(Unit) }

    fun notifyPulled() { _pulled.tryEmit(Unit) }

    fun setSyncing(value: Boolean) {
        _syncing.value = value
        // Ending a sync clears progress so observers see null rather than a stale count.
        if (!value) _progress.value = null
    }

    fun setProgress(done: Int, total: Int) { _progress.value = SyncProgress(done, total) }

    fun markSynced(ts: Long) { _lastSyncAt.value = ts }
}
