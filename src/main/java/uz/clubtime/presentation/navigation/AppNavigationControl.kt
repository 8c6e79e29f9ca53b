package uz.clubtime.presentation.navigation

import androidx.compose.runtime.MutableState
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.presentation.components.SnackbarController

/** Fetches who holds the control lock, then asks whether to take it over. */
internal suspend fun takeControlNow(
    controlManager: ControlManager,
    pendingTakeControl: MutableState<ControlStatusDto?>,
    showTakeControlDialog: MutableState<Boolean>,
) {
    // The holder status is stored before the flag flips, so the dialog never opens over a missing
    // or stale holder.
    pendingTakeControl.value = controlManager.fetchStatus()
    showTakeControlDialog.value = true
}

/** Claims the control lock (ControlClaimHost shows the wait); a failed claim is reported. */
internal suspend fun requestControlClaim(controlManager: ControlManager, snackbarController: SnackbarController) {
    controlManager.claim()
    // claim() is awaited first, so this reads the error its own claim left; no error shows
    // nothing.
    controlManager.claimProgress.value?.error?.let { snackbarController.showText(it, isError = true) }
}
