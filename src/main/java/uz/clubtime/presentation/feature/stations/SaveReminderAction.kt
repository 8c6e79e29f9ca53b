/*
 * Holds the reminder inputs in a no-argument function object, so a caller can run saveReminder
 * later.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.runtime.MutableState
import uz.clubtime.domain.model.Station

internal class SaveReminderAction(
    private val money: Long?,
    private val pMin: Int?,
    private val modeState: MutableState<WindowMode>,
    private val onEvent: (StationsEvent) -> Unit,
    private val station: Station,
    private val lead: Int,
) : () -> Unit {
    /**
     * Each call passes the stored arguments, including the shared modeState object itself.
     */
    override fun invoke() = saveReminder(money, pMin, modeState, onEvent, station, lead)
}
