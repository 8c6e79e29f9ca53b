/*
 * Lowers the shared DeskDialogLayers.open count on dispose, never letting it fall below zero.
 */
package uz.clubtime.presentation.components

import androidx.compose.runtime.DisposableEffectResult

private class DialogOpenCounterDisposable : DisposableEffectResult {
    override fun dispose() {
        DeskDialogLayers.open = (DeskDialogLayers.open - 1).coerceAtLeast(0)
    }
}
