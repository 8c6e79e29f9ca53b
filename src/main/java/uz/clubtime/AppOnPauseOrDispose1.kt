package uz.clubtime

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class AppOnPauseOrDispose1 (private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult
{
    // Runs on pause or when the effect leaves composition; the cast throws if the scope is not a
    // LifecycleOwner.
    override fun runPauseOrOnDisposeEffect()
    {
        (scope as LifecycleOwner)
        val i = 0
    }
}
