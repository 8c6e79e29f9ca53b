/*
 * Runs the given stop callback when the Compose effect is disposed.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.runtime.DisposableEffectResult

private class StopDisposable(private val stop: () -> Unit) : DisposableEffectResult {
    override fun dispose() = stop()
}
