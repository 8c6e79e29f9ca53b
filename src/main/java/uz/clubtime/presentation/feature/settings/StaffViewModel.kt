/*
 * Turns staff screen events into API calls and folds the results into StaffState; each mutating
 * event ends with reload, which refreshes members and invites from the server.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.mvi.MviViewModel

class StaffViewModel(private val api: TimeClubApi) : MviViewModel<StaffState, StaffEvent>(StaffState()) {

    override fun onEvent(event: StaffEvent) {
        when (event) {
            StaffEvent.Load -> viewModelScope.launch { reload() }

            StaffEvent.Invite -> viewModelScope.launch {
                // A second Invite while one is in flight is ignored.
                if (current.creating) return@launch
                setState { copy(creating = true, error = false) }
                val inv = runCatching { api.createStaffInvite() }.getOrNull()
                // On failure the previously shown invite stays and the error flag is raised.
                setState { copy(creating = false, fresh = inv ?: fresh, error = inv == null) }
                reload()
            }

            is StaffEvent.Remove -> viewModelScope.launch {
                val ok = runCatching { api.removeStaffMember(event.id) }.isSuccess
                if (!ok) setState { copy(error = true) }
                reload()
            }

            is StaffEvent.Revoke -> viewModelScope.launch {
                runCatching { api.revokeStaffInvite(event.code) }
                // Drop the freshly created invite if it is the one being revoked
                setState { copy(fresh = if (fresh?.code == event.code) null else fresh) }
                reload()
            }

            StaffEvent.DismissError -> setState { copy(error = false) }
        }
    }

    private suspend fun reload() {
        val dto = runCatching { api.getStaff() }.getOrNull()
        // Inside copy, loaded is the old value, so only a failed first load flags an error; later
        // failures keep the old lists and set error to false.
        if (dto == null) setState { copy(loaded = true, error = !loaded) }
        else setState { copy(loaded = true, members = dto.members, invites = dto.invites) }
    }
}
