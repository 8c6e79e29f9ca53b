package uz.clubtime.presentation.components

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.delay

/**
 * Moves desk focus into a newly opened dialog.
 *
 * Switching to keyboard mode before requesting focus makes the focus ring
 * appear on the first mount.
 */
internal suspend fun requestDialogFocus(
    dialogInputModes: InputModeManager,
    primaryFocus: FocusRequester,
) {
    // Short wait so the dialog content is composed before focus is requested.
    delay(60)
    // Failures are swallowed so that a dialog torn down during the delay does not crash; the
    // keyboard switch comes first so the ring shows.
    runCatching { dialogInputModes.requestInputMode(InputMode.Keyboard) }
    // requestFocus throws if the requester is not attached yet, hence runCatching.
    runCatching { primaryFocus.requestFocus() }
}
