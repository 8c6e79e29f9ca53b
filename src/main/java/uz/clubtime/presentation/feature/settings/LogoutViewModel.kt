/*
 * Collects logout-readiness facts from several observed sources into one state and computes a
 * logout safety decision from it on demand. The init block subscribes to each source in
 * viewModelScope, and each subscription writes its own state field. The decision getter reads the
 * current state each time it is accessed. SyncNow runs a sync, then marks it failed if outbox
 * entries remain.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.CheckLogoutSafetyUseCase
import uz.clubtime.domain.usecase.LogoutDecision
import uz.clubtime.presentation.feature.bar.PendingSaleTracker
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.MviViewModel

/** Logout uchun holatni yig'adi va xavfsizlik qaroridan o'tkazadi. */
class LogoutViewModel(
    private val syncManager: SyncManager,
    private val outbox: OutboxDataSource,
    stationRepo: StationRepository,
    pendingSale: PendingSaleTracker,
    shiftManager: ShiftManager,
    control: ControlManager,
    syncStatus: SyncStatus,
) : MviViewModel<LogoutState, LogoutEvent>(LogoutState()) {

    private val checkSafety = CheckLogoutSafetyUseCase()

    init {
        outbox.observeCount().onEach { n -> setState { it.copy(unsynced = n) } }.launchIn(viewModelScope)
        // openTables counts stations with a non-null session; for example, three stations with two
        // sessions gives 2.
        stationRepo.observeStations().onEach { list ->
            setState { it.copy(openTables = list.count { st -> st.session != null }) }
        }.launchIn(viewModelScope)
        pendingSale.hasItems.onEach { v -> setState { it.copy(cartNotEmpty = v) } }.launchIn(viewModelScope)
        control.state.onEach { st -> setState { it.copy(isController = st.isController) } }.launchIn(viewModelScope)
        shiftManager.startedAt.onEach { s -> setState { it.copy(shiftOpen = s != null) } }.launchIn(viewModelScope)
        // Any emission sets syncBlocked to true, whatever its value; only SyncNow resets it.
        syncStatus.subBlocked.onEach { setState { it.copy(syncBlocked = true) } }.launchIn(viewModelScope)
    }

    /** Joriy holat bo'yicha logout xavfsizlik qarori. */
    val decision: LogoutDecision
        get() {
            // A single snapshot keeps all arguments from the same state.
            val s = current
            return checkSafety(
                isController = s.isController,
                shiftOpen = s.shiftOpen,
                openTables = s.openTables,
                cartNotEmpty = s.cartNotEmpty,
                unsynced = s.unsynced,
                syncFailed = s.syncFailed,
            )
        }

    override fun onEvent(event: LogoutEvent) {
        when (event) {
            LogoutEvent.SyncNow -> {
                // This guard keeps two syncs from overlapping.
                if (!current.syncing) {
                    setState { it.copy(syncing = true, syncFailed = false, syncBlocked = false) }
                    viewModelScope.launch {
                        // Sync errors are swallowed, and success is judged only by the remaining
                        // outbox count.
                        runCatching { syncManager.syncNow() }
                        // If counting throws, the last observed count is used: with 4 unsynced,
                        // left is 4 and syncFailed becomes true.
                        val left = runCatching { outbox.count() }.getOrDefault(current.unsynced)
                        setState { it.copy(syncing = false, syncFailed = left > 0) }
                    }
                }
            }
        }
    }
}
