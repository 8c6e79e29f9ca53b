package uz.clubtime.presentation.feature.bar

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to BarViewModel.onEvent
internal class BarViewModelOnEventReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, BarViewModel::class.java, "onEvent", "onEvent(Luz/clubtime/presentation/feature/bar/BarEvent;)V", 0), Function1<BarEvent, Unit> {
    /**
     * Casts the bound receiver on every call, so a receiver that is not a BarViewModel throws
     * ClassCastException here rather than at construction.
     */
    override operator fun invoke(p1: BarEvent) {
        (this.receiver as BarViewModel).onEvent(p1)
    }
}
