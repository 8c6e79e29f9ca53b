/*
 * On dispose, lowers a shared Int counter by one, clamped at zero; a null counter makes disposal a
 * no-op.
 */
package uz.clubtime.presentation.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class FullScreenOverlayDisposable(
    private val counter: MutableState<Int>?,
) : DisposableEffectResult {
    override fun dispose() {
        counter?.let { it.value = (it.value - 1).coerceAtLeast(0) }
    }
}
