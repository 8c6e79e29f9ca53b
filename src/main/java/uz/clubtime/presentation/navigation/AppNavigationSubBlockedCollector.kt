package uz.clubtime.presentation.navigation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Turns the sub-blocked state on for every emission. */
private class AppNavigationSubBlockedCollector(
    private val showSubBlockedDelegate: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Only ever sets true; the emitted Unit carries nothing, and clearing the state happens
        // elsewhere.
        showSubBlockedDelegate.value = true
    }
}
