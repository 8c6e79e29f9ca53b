package uz.clubtime.presentation.feature.reservations

/**
 * Click handler of a duration preset chip: sets the editor's duration to
 * `minutes` and leaves custom mode.
 */
internal class DurationEditAction(
    private val minutes: Int,
    private val vm: ReservationsViewModel,
) : () -> Unit {
    /**
     * Wraps the update in DurationUpdate so each chip holds a fixed minutes value.
     */
    fun applyDuration() = edit(vm, DurationUpdate(minutes))

    override operator fun invoke() {
        applyDuration()
    }
}
