/*
 * Lowers a shared counter state when a Compose effect is disposed; a null counter makes disposal a
 * no-op.
 */
package uz.clubtime.presentation.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** dispose'da hisoblagichni bittaga kamaytiradi (0 dan pastga tushirmaydi). */
private class DeskCenterSheetDisposable(private val counter: MutableState<Int>?) : DisposableEffectResult {
    override fun dispose() {
        // Writing the state's value notifies any composables reading it, so they recompose with
        // the lowered count.
        counter?.let { it.value = (it.value - 1).coerceAtLeast(0) }
    }
}
