/*
 * Calls the latest selection callback with the centred index whenever the collected Boolean flow
 * emits false, reading both from State at emit time.
 */
package uz.clubtime.presentation.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class WheelColumnScrollCollector(
  private val currentOnSelectDelegate: State<(Int) -> Unit>,
  private val centerIndexDelegate: State<Int>,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    if (!value) currentOnSelectDelegate.value(centerIndexDelegate.value)
  }
}
