package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.PinKind
import uz.clubtime.data.remote.api.TimeClubApi

@Composable
private fun PinResetDialog(
    kind: PinKind,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    val api = koinInject<TimeClubApi>()
    val scope = rememberCoroutineScope()
    // step 0 = explain + offer to send; step 1 = enter the code that was sent
    val step = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // Where the code actually went: "telegram" or "email". Drives the
    // "sent to telegram / email" copy.
    val sentVia = remember { mutableStateOf("telegram") }
    val errorText = remember { mutableStateOf<String?>(null) }
    val codeFocus = remember { FocusRequester() }

    // Focus the code field shortly after the second step comes up.
    // Re-runs whenever the step changes.
    LaunchedEffect(step.value) {
        if (step.value == 1) {
            delay(180)
            // requestFocus can throw if the field is not attached yet. The delay gives it time to
            // compose, and the failure is swallowed.
            runCatching { codeFocus.requestFocus() }
        }
    }

    // The operator's Telegram handle and the local Gmail/Apple email are the
    // two places the code can go to. The email is masked for the display copy.
    val prefs = koinInject<AppPreferences>()
    // orEmpty turns a missing handle into "", so the isNotBlank check treats missing and blank the
    // same.
    val tgHandle = prefs.getTelegramHandle().orEmpty()
    // Gmail wins over the Apple email when both are stored.
    val email = prefs.getGmail() ?: prefs.getAppleEmail()
    val maskedEmail = email?.let { maskEmail(it) }

    // Pick the delivery channel the first step shows: Telegram first, then
    // the masked email, otherwise the generic info text.
    val destInfo = when {
        tgHandle.isNotBlank() -> s.pinResetInfoTg(tgHandle)
        maskedEmail != null -> s.pinResetInfoEmail(maskedEmail)
        else -> s.stockPinResetInfo
    }
    // Where the code actually ended up.
    val sentTo = when {
        // If the code went by email but no address is stored, the generic email copy is shown.
        // Until sentVia changes, the default Telegram copy is used.
        sentVia.value == "email" && maskedEmail != null -> s.stockPinCodeSentEmailTo(maskedEmail)
        sentVia.value == "email" -> s.stockPinCodeSentEmail
        else -> s.stockPinCodeSentBody
    }

    // The dialog is never styled as an error. Failures appear only as inline text.
    AppDialog(
        title = s.stockPinForgot,
        body = if (step.value == 0) destInfo else sentTo,
        icon = Icons.Filled.LockOpen,
        accentColor = colors.accent,
        error = false,
        dismissible = true,
        actions = buildList {
            // Cancel is offered on both steps.
            add(DialogAction(s.cancel) { cancelPinReset(onDismiss, busy) })
            if (step.value == 0) {
                add(DialogAction(
                    label = s.stockPinSend,
                    style = DialogActionStyle.PRIMARY,
                    busy = busy.value,
                    onClick = { sendPinCode(scope, busy, errorText, api, kind, sentVia, step, s) },
                ))
            } else {
                add(DialogAction(
                    label = s.confirm,
                    style = DialogActionStyle.PRIMARY,
                    busy = busy.value,
                    onClick = {
                        confirmPinReset(scope, busy, code, errorText, api, onDone, s)
                    },
                ))
            }
        },
        onDismiss = { dismissPinReset(onDismiss, busy) },
        content = if (step.value == 1) {
            {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = {
                            code.value = it.filter(Char::isDigit).take(6)
                            errorText.value = null
                        },
                        label = { PinCodeLabel(s, colors) },
                        singleLine = true,
                        isError = errorText.value != null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        textStyle = AppTheme.type.mono.copy(fontSize = 18.sp, letterSpacing = 4.sp),
                        modifier = Modifier.fillMaxWidth().focusRequester(codeFocus),
                        shape = RoundedCornerShape(12.dp),
                    )
                    // Sits under the field and disappears on the next keystroke.
                    errorText.value?.let { msg ->
                        Text(
                            text = msg, color = colors.over, style = AppTheme.type.caption,
                        )
                    }
                }
            }
        } else if (errorText.value != null) {
            {
                // At step 0 there is no code field, so an error is shown on its own here.
                Text(
                    text = errorText.value ?: "",
                    color = colors.over,
                    style = AppTheme.type.caption,
                )
            }
        } else {
            // Null means step 0 with no error shows only the body text.
            null
        },
    )
}
