/*
 * A Compose effect result whose disposal does nothing at all.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
