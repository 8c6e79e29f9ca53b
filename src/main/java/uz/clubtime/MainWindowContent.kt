/*
 * Builds the content of the desktop main window. It sets a minimum size, hands the current focus
 * and input-mode managers to states owned by the caller, and shows either the compact or the
 * desktop navigation inside App. Window-wide Esc and Tab handling is registered through an AWT
 * KeyEventDispatcher on the global KeyboardFocusManager while the content is composed. A
 * close-confirmation dialog appears whenever the shared confirm flag is true.
 */
package uz.clubtime

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import kotlinx.coroutines.awaitCancellation
import uz.clubtime.desktop.DesktopKeys
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.diagMobileUi
import uz.clubtime.desktop.DesktopNavigation
import uz.clubtime.presentation.navigation.AppNavigation
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle

@Composable
internal fun FrameWindowScope.MainWindowContent(
    application: ApplicationScope,
    focusManagerState: MutableState<FocusManager>,
    inputModeManagerState: MutableState<InputModeManager>,
    confirmCloseState: MutableState<Boolean>,
) {
    // Delegating to the caller's state means that clearing the flag here also clears it for
    // whoever set it.
    var confirmClose by confirmCloseState

    // Oynaning minimal o'lchami.
    window.minimumSize = Dimension(1000, 680)

    // Keyed on Unit, the effect starts once when the content enters composition. Leaving
    // composition cancels it, which runs the cleanup in mainWindowEffect.
    LaunchedEffect(Unit) { mainWindowEffect() }
    // SideEffect — har rekompozitsiyada qayta o'rnatiladi.
    val focusManager = LocalFocusManager.current
    val inputModeManager = LocalInputModeManager.current
    // Code outside this composable reads these managers only through the passed states, so the
    // states must follow the current composition locals.
    SideEffect {
        focusManagerState.value = focusManager
        inputModeManagerState.value = inputModeManager
    }

    App { args ->
        // -Dclubtime.mobileUi=1 shows the compact UI in the window instead of the desktop shell.
        if (diagMobileUi()) {
            // The compact navigation takes six separate fields from args, while the desktop shell
            // takes args whole.
            AppNavigation(args.language, args.themeMode, args.onLanguageChange, args.onThemeChange, args.showLogout, args.onLogout)
        } else {
            DesktopNavigation(args)
        }

        // Oynani yopishdan oldin tasdiqlash dialogi.
        if (confirmClose) {
            val s = LocalStrings.current
            AppDialog(
                title = s.closeConfirmTitle,
                message = s.closeConfirmBody,
                actions = listOf(
                    DialogAction(label = s.cancel, onClick = { confirmClose = false }),
                    DialogAction(label = s.closeConfirmBtn, style = DialogActionStyle.PRIMARY, onClick = {
                        application.exitApplication()
                    }),
                ),
                onDismiss = { confirmClose = false },
                icon = Icons.Filled.PowerSettingsNew,
                accent = AppTheme.colors.approaching,
            )
        }
    }
}

/**
 * Window-wide keys for the shared views: Esc goes to the topmost registered back handler (dialogs,
 * the station panel), and Tab, while nothing has focus, steps the shell's tabs. Runs while the
 * window's content is composed.
 */
internal suspend fun mainWindowEffect() {
    val dispatcher = KeyEventDispatcher { e ->
        if (e.id != KeyEvent.KEY_PRESSED) return@KeyEventDispatcher false
        when {
            e.keyCode == KeyEvent.VK_ESCAPE -> DesktopKeys.dispatchEscape()
            // Ctrl+Tab and Alt+Tab are left to the system, and Shift+Tab steps backwards with -1.
            e.keyCode == KeyEvent.VK_TAB && !e.isControlDown && !e.isAltDown && !DesktopKeys.anyFocused() ->
                DesktopKeys.dispatchTabStep(if (e.isShiftDown) -1 else 1)
            else -> false
        }
    }
    val keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    keyboardFocusManager.addKeyEventDispatcher(dispatcher)
    try {
        // Suspends until cancelled, so the finally block removes the dispatcher and no stale
        // handler stays on the global focus manager.
        awaitCancellation()
    } finally {
        keyboardFocusManager.removeKeyEventDispatcher(dispatcher)
    }
}
