/*
 * Runs the rental item catalogue screen. On creation it starts a repository refresh, copies the
 * repository's item stream into state, and works out from the station stream how much of each item
 * is out. Events open an editor, either blank or filled from an existing item, apply edits to it,
 * and save the trimmed contents through the repository. Deleting takes two steps, remembering the
 * chosen id in confirmDeleteId until the user confirms. Save, delete and refresh each check their
 * flag in current state before launching, and set that flag around the repository call.
 */
package uz.clubtime.presentation.feature.rentals

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.core.util.AppResult
import uz.clubtime.data.repository.RentalRepository
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

class RentalItemsViewModel(
    private val repo: RentalRepository,
    private val stations: StationRepository,
) : MviViewModel<RentalItemsState, RentalItemsEvent>(RentalItemsState()) {

    init {
        // This first load runs in its own coroutine and its result is never checked, so a failure
        // here shows no message, unlike the Refresh event.
        viewModelScope.launch { repo.refresh() }
        repo.observeItems().collectWhileObserved { items ->
            setState { copy(items = items) }
        }
        stations.observeStations().collectWhileObserved { list ->
            // Quantity of each item currently held by open rentals across all stations
            val busy = buildMap<String, Int> {
                for (st in list) {
                    // Stations with no session add nothing. For example, two open rentals of item
                    // A with qty 1 and 2 give busy[A] = 3.
                    for (r in (st.session?.rentals ?: emptyList()).filter { it.isOpen }) {
                        put(r.itemId, (get(r.itemId) ?: 0) + r.qty)
                    }
                }
            }
            setState { copy(busy = busy) }
        }
    }

    override fun onEvent(event: RentalItemsEvent) {
        when (event) {
            RentalItemsEvent.New -> setState { copy(editor = RentalEditor()) }

            is RentalItemsEvent.Open -> {
                // An id that is not among the loaded items is ignored, and the editor stays as it
                // was.
                val item = current.items.firstOrNull { it.id == event.id } ?: return
                setState {
                    copy(
                        editor = RentalEditor(
                            id = item.id,
                            name = item.name,
                            kind = item.kind,
                            rateHourly = item.rateHourly,
                            quantity = item.quantity,
                            isActive = item.isActive,
                        )
                    )
                }
            }

            is RentalItemsEvent.Edit -> setState { copy(editor = editor?.let { event.change(it) }) }
            RentalItemsEvent.Dismiss -> setState { copy(editor = null) }

            RentalItemsEvent.Save -> {
                val e = current.editor ?: return
                // An invalid editor, or a save that is already running, drops the event and leaves
                // the editor open.
                if (!e.valid || current.saving) return
                viewModelScope.launch {
                    setState { copy(saving = true) }
                    val result = repo.save(
                        RentalItem(
                            id = e.id,
                            name = e.name.trim(),
                            kind = e.kind,
                            rateHourly = e.rateHourly,
                            quantity = e.quantity,
                            isActive = e.isActive,
                        )
                    )
                    // The saving flag is cleared before the result is checked, so it resets on
                    // success and on error. The editor closes only on success, so after an error
                    // the user can correct the input and try again.
                    setState { copy(saving = false) }
                    when (result) {
                        is AppResult.Error -> notify(result.userMessage())
                        else -> {
                            notify(UserMessage.SAVED)
                            setState { copy(editor = null) }
                        }
                    }
                }
            }

            is RentalItemsEvent.AskDelete -> setState { copy(confirmDeleteId = event.id) }
            RentalItemsEvent.CancelDelete -> setState { copy(confirmDeleteId = null) }

            RentalItemsEvent.ConfirmDelete -> {
                val id = current.confirmDeleteId ?: return
                if (current.deleting) return
                viewModelScope.launch {
                    setState { copy(deleting = true) }
                    val r = repo.delete(id)
                    setState { copy(deleting = false) }
                    when (r) {
                        is AppResult.Error -> notify(r.userMessage())
                        else -> notify(UserMessage.DELETED)
                    }
                    // The pending confirmation is cleared after the message whether the delete
                    // succeeded or failed.
                    setState { copy(confirmDeleteId = null) }
                }
            }

            RentalItemsEvent.Refresh -> {
                if (current.refreshing) return
                viewModelScope.launch {
                    setState { copy(refreshing = true) }
                    val r = repo.refresh()
                    setState { copy(refreshing = false) }
                    // Only failures produce a message; a successful refresh is silent.
                    if (r is AppResult.Error) notify(r.userMessage())
                }
            }
        }
    }
}
