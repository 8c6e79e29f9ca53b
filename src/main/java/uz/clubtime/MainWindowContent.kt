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
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.desktop.DesktopNavigation
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle

/**
 * Hosts the main window's UI and feeds the window's current FocusManager and InputModeManager out
 * through the given states. A close request is expected to set confirmCloseState to true, which
 * shows the confirmation dialog instead of exiting at once.
 */
@Composable
internal fun FrameWindowScope.MainWindowContent(
    application: ApplicationScope,
    focusManagerState: MutableState<FocusManager>,
    inputModeManagerState: MutableState<InputModeManager>,
    confirmCloseState: MutableState<Boolean>,
) {
    var confirmClose by confirmCloseState

    // Oynaning minimal o'lchami.
    window.minimumSize = Dimension(1000, 680)

    // Keyed on Unit, so mainWindowEffect runs once when this enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) { mainWindowEffect() }
    // SideEffect — har rekompozitsiyada qayta o'rnatiladi.
    val focusManager = LocalFocusManager.current
    val inputModeManager = LocalInputModeManager.current
    // Writes happen only after a successful composition, so code reading these states outside
    // Compose never sees managers from a discarded composition.
    SideEffect {
        focusManagerState.value = focusManager
        inputModeManagerState.value = inputModeManager
    }

    // The dialog sits inside App so it uses the same theme and LocalStrings as the screens.
    App { args ->
        DesktopNavigation(args)

        // Oynani yopishdan oldin tasdiqlash dialogi.
        if (confirmClose) {
            // Cancel and outside dismissal both only clear the flag; the window closes only
            // through exitApplication.
            val s = LocalStrings.current
            AppDialog(
                title = s.closeConfirmTitle,
                message = s.closeConfirmBody,
                actions = listOf(
                    DialogAction(text = s.cancel, onClick = { confirmClose = false }),
                    DialogAction(text = s.closeConfirmBtn, style = DialogActionStyle.PRIMARY, onClick = {
                        application.exitApplication()
                    }),
                ),
                onDismiss = { confirmClose = false },
                icon = Icons.Filled.PowerSettingsNew,
                iconTint = AppTheme.colors.approaching,
            )
        }
    }
}
