package uz.clubtime.presentation.feature.shift

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import uz.clubtime.core.analytics.Analytics
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.data.sync.encode

/**
 * Рабочая смена: время начала хранится в [AppPreferences.workShiftStartedAt] (epoch сек, 0 — смена
 * закрыта). Старт/конец ставятся в outbox.
 */
class ShiftManager(
    private val prefs: AppPreferences,
    private val control: ControlManager,
    private val outbox: OutboxDataSource,
    private val syncStatus: SyncStatus,
    appScope: CoroutineScope,
) {

    /**
     * A stored value of 0 or below means no open shift and maps to null; any positive value is
     * read as epoch seconds.
     */
    private val _startedAt = MutableStateFlow(prefs.workShiftStartedAt.takeIf { it > 0 }?.let { Instant.fromEpochSeconds(it) })

    init {
        // После каждого pull (синхра) подтягиваем состояние смены из prefs.
        appScope.launch {
            // Every pull re-reads prefs, so a shift opened or closed elsewhere replaces the local
            // value after sync.
            syncStatus.pulled.collect {
                _startedAt.value = prefs.workShiftStartedAt.takeIf { it > 0 }?.let { Instant.fromEpochSeconds(it) }
            }
        }
    }

    private val scope = appScope

    val startedAt: StateFlow<Instant?> = _startedAt.asStateFlow()

    val isOpen: Boolean get() = _startedAt.value != null

    /** Открыть смену. */
    fun start(): Boolean {
        // When writes are not allowed, nothing changes locally and nothing is queued.
        if (!control.allowWrite()) return false
        // Server time is used, so the start agrees with the server even when the device clock is
        // off.
        val nowInstant = ServerClock.now()
        prefs.workShiftStartedAt = nowInstant.epochSeconds
        _startedAt.value = nowInstant
        push(nowInstant.epochSeconds)
        return true
    }

    /** Пере-прочитать состояние смены из prefs. */
    fun reload() {
        _startedAt.value = prefs.workShiftStartedAt.takeIf { it > 0 }?.let { Instant.fromEpochSeconds(it) }
    }

    /** Clears the local shift of a club this device leaves (club switch, logout); nothing is queued. */
    fun reset() {
        prefs.workShiftStartedAt = 0L
        _startedAt.value = null
    }

    /** The next pull takes the club's shift from the server, whatever this device's role. */
    fun loadOnce() {
        syncStatus.adoptShift = true
    }

    /**
     * Завершить смену локально (время начала обнуляется) и поставить состояние смены без времени
     * начала в outbox. Сеть не ждём.
     */
    fun end(): Boolean {
        if (!control.allowWrite()) return false
        // Zero is the stored marker for a closed shift, matching the check at load.
        prefs.workShiftStartedAt = 0L
        _startedAt.value = null
        // Null start in the payload tells the server that the shift is closed.
        push(null)
        Analytics.event("shift_close")
        return true
    }

    private fun push(shiftStartSec: Long?) {
        scope.launch {
            // A failed encode or enqueue is swallowed; local state stays changed even if nothing
            // reaches the outbox.
            runCatching {
                val payload = encode(OutboxPayload(cashRegisterShiftStart = shiftStartSec))
                outbox.enqueue("SHIFT_STATE", payload, ServerClock.now().toEpochMilliseconds())
            }
        }
    }
}
