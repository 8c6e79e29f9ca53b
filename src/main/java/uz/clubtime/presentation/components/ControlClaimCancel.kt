package uz.clubtime.presentation.components

import uz.clubtime.data.sync.ControlManager

/** Cancels the pending control claim. */
suspend fun cancelControlClaim(control: ControlManager) {
    // Suspends until the manager finishes cancelling.
    control.cancelClaim()
}
