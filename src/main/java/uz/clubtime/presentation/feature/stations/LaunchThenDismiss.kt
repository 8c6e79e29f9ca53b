/*
 * Runs a suspending action, reports its result through `notify` with the success and failure
 * messages, then clears `actionError` in state.
 */
package uz.clubtime.presentation.feature.stations

import uz.clubtime.core.util.AppResult
import uz.clubtime.presentation.mvi.UserMessage

internal suspend fun StationsViewModel.launchThenDismiss(block: suspend () -> AppResult<*>, success: UserMessage, failure: UserMessage) {
	notify(result = block(), success = success, failure = failure)
	// Runs only after `block` and `notify` finish, so clearing `actionError` waits until the
	// action and its report are done.
	setState { copy(actionError = null) }
}
