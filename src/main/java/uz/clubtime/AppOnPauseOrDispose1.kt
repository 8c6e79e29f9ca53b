package uz.clubtime

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class AppOnPauseOrDispose1 (private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult
{
    // Runs on pause or when the effect leaves composition; nothing is done then.
    override fun runPauseOrOnDisposeEffect()
    {
    }
}
