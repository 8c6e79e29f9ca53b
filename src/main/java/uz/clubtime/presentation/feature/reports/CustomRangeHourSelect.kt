/*
 * A click callback that writes its captured hour into the end hour while editingTo is true, and
 * into the start hour otherwise.
 */
package uz.clubtime.presentation.feature.reports

import androidx.compose.runtime.MutableState

internal class CustomRangeHourSelect(
    private val hour: Int,
    private val editingTo: MutableState<Boolean>,
    private val endHour: MutableState<Int>,
    private val startHour: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        if (editingTo.value) endHour.value = hour else startHour.value = hour
    }
}
