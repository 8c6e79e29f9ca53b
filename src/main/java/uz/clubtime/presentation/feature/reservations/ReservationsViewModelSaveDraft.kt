/*
 * Finishes a save started by ReservationsViewModel.save. It creates the reservation when the
 * editor has no id and updates it otherwise. On success it closes the editor, sets editorDone and
 * posts SAVED. On error it keeps the editor open, clears saving and shows the error message.
 */
package uz.clubtime.presentation.feature.reservations

import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.ReservationDraft
import uz.clubtime.presentation.mvi.UserMessage

internal suspend fun ReservationsViewModel.saveDraft(e: ReservationEditor, draft: ReservationDraft) {
    val result = if (e.id == null) repo.create(draft) else repo.update(e.id, draft)
    when (result) {
        is AppResult.Success -> {
            setState { copy(editor = null, editorDone = true) }
            notify(UserMessage.SAVED)
        }
        is AppResult.Error -> {
            val msg = result.message
            setState { copy(editor = editor?.copy(saving = false, error = msg)) }
        }
        is AppResult.Loading -> Unit
    }
}
