package uz.clubtime.presentation.components

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.mvi.UserMessage

/**
 * Shows one-shot user messages in the Snackbar host, launching each one in
 * [scope] so callers don't have to suspend.
 */
class SnackbarController(
    val hostState: SnackbarHostState,
    private val scope: CoroutineScope,
    private val strings: Strings,
) {
    /**
     * The caller's thread resumes at once; the launched coroutine suspends until the snackbar is
     * dismissed, and SnackbarHostState queues concurrent calls so messages show one after another.
     */
    fun show(message: UserMessage) {
        scope.launch {
            hostState.showSnackbar(
                visuals = AppSnackbarVisuals(
                    message = message.text(strings),
                    isError = message.isError,
                ),
            )
        }
    }

    /**
     * For text already resolved; unlike show, no lookup through strings is done.
     */
    fun showText(message: String, isError: Boolean = false) {
        scope.launch {
            hostState.showSnackbar(AppSnackbarVisuals(message, isError = isError))
        }
    }
}
