/*
 * Handles a dialog's key events as a plain function value, acting only on Tab key-down presses and
 * reporting whether each event was consumed.
 */
package uz.clubtime.presentation.components

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Turns Tab / Shift+Tab into an explicit [FocusManager.moveFocus] call while
 * the dialog is open, switching the input mode to keyboard first.
 */
internal class DialogTabKeyHandler(
    private val dialogFocus: FocusManager,
    private val dialogInputModes: InputModeManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(key: KeyEvent): Boolean {
        // Key-up and non-Tab events return false and pass on; acting only on key-down keeps one
        // press to one focus move.
        if (key.type != KeyEventType.KeyDown || key.key != Key.Tab) return false
        // A failing mode switch is swallowed, so focus still moves.
        runCatching { dialogInputModes.requestInputMode(InputMode.Keyboard) }
        dialogFocus.moveFocus(
            if (key.isShiftPressed) FocusDirection.Previous else FocusDirection.Next,
        )
        return true
    }
}
