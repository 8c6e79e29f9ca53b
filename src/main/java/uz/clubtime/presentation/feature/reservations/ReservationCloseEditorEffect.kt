/*
 * A Compose disposal result that sends CloseEditor to the view model when its effect leaves
 * composition.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.runtime.DisposableEffectResult

internal class ReservationCloseEditorEffect(
    private val vm: ReservationsViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.onEvent(ReservationsEvent.CloseEditor)
    }
}
