/*
 * Serves as a DisposableEffect result: when Compose disposes the effect, dispose removes the given
 * observer from the owner's lifecycle.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AppNavigationDisposeEffect(
    private val lockLifecycle: LifecycleOwner,
    private val obs: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lockLifecycle.lifecycle.removeObserver(obs)
}
