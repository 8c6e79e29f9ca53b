/*
 * Collects Int values from a flow and clears focus whenever a zero arrives.
 */
package uz.clubtime.desktop

import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.flow.FlowCollector

class FocusClearCollector(
    private val focusManager: FocusManager,
) : FlowCollector<Int> {
    /**
     * Nonzero values are ignored.
     */
    override suspend fun emit(value: Int) {
        // 0 kelganda fokusni majburan tozalaymiz.
        if (value == 0) focusManager.clearFocus(true)
    }
}
