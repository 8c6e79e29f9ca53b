/*
 * Handles each BranchesEvent in a coroutine on viewModelScope and publishes the outcome through
 * setState. Every action that changes branches ends with reload, which refetches the list and
 * derives currentId from the branch the server marks active, so state follows the server rather
 * than local guesses. Failures are reduced to short string codes by errorOf and kept in
 * state.error for the screen to show and dismiss.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.data.local.RejectedOpDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.BranchDto
import uz.clubtime.data.remote.dto.BranchLinkCodeDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.sync.serverDetail
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.SwitchClubResult
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * Branches of the owner's account: list, create, link by code and switch the active club. A switch
 * first sends the local changes; it is refused while a controller's shift is open or the server
 * rejected changes that are still waiting, since those belong to the club being left.
 * The club-switch signal itself is sent by [AuthRepository.switchClub].
 */
class BranchesViewModel(
    internal val api: TimeClubApi,
    private val auth: AuthRepository,
    private val sync: SyncManager,
    private val rejected: RejectedOpDataSource,
    private val control: ControlManager,
    private val shift: ShiftManager,
    @Suppress("unused") clubSwitch: ClubSwitch,
) : MviViewModel<BranchesState, BranchesEvent>(BranchesState()) {

    override fun onEvent(event: BranchesEvent) {
        when (event) {
            // Load clears any old error before fetching, because reload keeps an existing error
            // when the fetch fails.
            BranchesEvent.Load -> viewModelScope.launch { setState { copy(error = null) }; reload() }
            is BranchesEvent.Create -> viewModelScope.launch {
                // A blank name, or a second create while one is already running, is ignored.
                if (event.name.isBlank() || current.creating) return@launch
                setState { copy(creating = true, error = null) }
                // exceptionOrNull is null on success, so error becomes null and the next setState
                // clears any previous error.
                val error = runCatching { createBranchError(event) }.exceptionOrNull()?.let { errorOf(it) }
                setState { copy(creating = false, error = error) }
                reload()
            }
            is BranchesEvent.Switch -> viewModelScope.launch { switchTo(event.club) }
            is BranchesEvent.Link -> viewModelScope.launch {
                val error = runCatching { linkBranchError(event) }.exceptionOrNull()?.let { errorOf(it) }
                setState { copy(error = error) }
                reload()
            }
            BranchesEvent.GetLinkCode -> viewModelScope.launch {
                // The Ref works as an out-parameter: createBranchLinkCodeError may fill element,
                // and if it stays null the previous linkCode is kept.
                val code = Ref.ObjectRef<BranchLinkCodeDto>()
                val error = runCatching { createBranchLinkCodeError(code) }.exceptionOrNull()?.let { errorOf(it) }
                setState { copy(linkCode = code.element ?: linkCode, error = error) }
            }
            is BranchesEvent.Remove -> viewModelScope.launch {
                val error = runCatching { removeBranchError(event) }.exceptionOrNull()?.let { errorOf(it) }
                setState { copy(error = error) }
                reload()
            }
            // Dismissing only changes state, so it needs no coroutine.
            BranchesEvent.DismissError -> setState { copy(error = null) }
        }
    }

    private suspend fun switchTo(club: BranchDto) {
        // Switching to the club already current, or while a switch is running, does nothing.
        if (club.id == current.currentId || current.switching) return
        // Refused only when a shift is open and this device is the controller.
        if (shift.isOpen && control.state.value.isController) { setState { copy(error = "shift_open") }; return }
        setState { copy(switching = true, error = null) }
        // A failed sync is swallowed here; the rejected count checked next decides whether the
        // switch goes ahead.
        runCatching { sync.syncNow() }
        // A null result stands for "rejected changes still waiting", which blocks the switch.
        val result = if (rejected.count() > 0) null else auth.switchClub(club.id)
        setState {
            // Mapping: null becomes "rejected_ops", SWITCHED clears the error, and any other
            // result becomes its enum name in lower case.
            copy(switching = false, error = when (result) {
                null -> "rejected_ops"
                SwitchClubResult.SWITCHED -> null
                else -> result.name.lowercase()
            })
        }
        // Reloading after a switch refreshes currentId from the server's isActive flag.
        reload()
    }

    private suspend fun reload() {
        // Any failure of getBranches, whatever its kind, is treated as offline.
        val clubs = runCatching { api.getBranches() }.getOrNull()
        // On failure an existing error is kept and "offline" only fills an empty slot, while clubs
        // and currentId stay as they were; on success currentId is the first club with isActive,
        // or null when none is active.
        if (clubs == null) setState { copy(loaded = true, error = error ?: "offline") }
        else setState { copy(loaded = true, clubs = clubs, currentId = clubs.firstOrNull { it.isActive }?.id) }
    }

    /** The server's detail code ("active_branch", "code_not_found", …), or "offline". */
    private suspend fun errorOf(e: Throwable): String =
        if (e is ResponseException) serverDetail(runCatching { e.response.bodyAsText() }.getOrDefault("")) ?: "server_${e.response.status.value}"
        else "offline"
}
