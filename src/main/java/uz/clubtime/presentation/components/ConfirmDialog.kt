package uz.clubtime.presentation.components

import androidx.compose.runtime.Composable
import uz.clubtime.core.i18n.LocalStrings

/** Yes/no question: cancel only dismisses, [confirmLabel] runs [onConfirm]. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    AppDialog(
        title = title,
        message = body,
        actions = listOf(
            DialogAction(s.cancel, onClick = onDismiss),
            DialogAction(confirmLabel, style = DialogActionStyle.DANGER, onClick = onConfirm),
        ),
        onDismiss = onDismiss,
        // Each action already says what happens; the caller closes the dialog through its state.
        dismissOnAction = false,
    )
}
