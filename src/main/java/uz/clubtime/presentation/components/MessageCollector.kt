/*
 * Each UserMessage the collected flow emits goes straight to SnackbarController.show, and the
 * emission does not finish until show returns.
 */
package uz.clubtime.presentation.components

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.presentation.mvi.UserMessage

/** Adapts [UserMessage] emissions onto the [SnackbarController]. */
internal class MessageCollector(
    private val controller: SnackbarController,
) : FlowCollector<UserMessage> {
    override suspend fun emit(value: UserMessage) {
        controller.show(value)
    }
}
