/*
 * Wraps a receiver as a one-argument function that forwards each event to its event handler.
 */
package uz.clubtime.presentation.feature.bar

// Bound reference to BarViewModel.onEvent
internal class BarViewModelOnEventReference(private val receiver: Any?) : Function1<BarEvent, Unit> {
    override operator fun invoke(p1: BarEvent) {
        (this.receiver as BarViewModel).onEvent(p1)
    }
}
