/*
 * Reducer for edit that sets a preset duration and leaves custom mode.
 */
package uz.clubtime.presentation.feature.reservations

internal class DurationUpdate(private val minutes: Int) : (ReservationEditor) -> ReservationEditor {
    override fun invoke(it: ReservationEditor): ReservationEditor = it.copy(durationMin = minutes, custom = false)
}
