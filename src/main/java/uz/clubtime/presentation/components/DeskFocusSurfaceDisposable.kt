/*
 * Unregisters a focus entry from DeskFocusFirst's stack when its Compose effect is disposed.
 */
package uz.clubtime.presentation.components

import androidx.compose.runtime.DisposableEffectResult

private class DeskFocusSurfaceDisposable(
    private val entry: DeskFocusFirst.Entry,
) : DisposableEffectResult {
    override fun dispose() {
        DeskFocusFirst.unregister(entry)
    }
}
