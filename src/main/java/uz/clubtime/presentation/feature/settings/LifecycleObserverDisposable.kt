/*
 * Ties a lifecycle observer to a Compose effect, so disposing the effect removes that observer.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Registering the observer is left to the caller.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
