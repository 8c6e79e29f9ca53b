package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.pinHashOf
import uz.clubtime.data.remote.api.TimeClubApi

/** Диалог назначения, смены или снятия PIN указанного вида. */
@Composable
fun PinSettingsDialog(kind: PinKind, onDismiss: () -> Unit) {
    val strings = LocalStrings.current
    val api: TimeClubApi = LocalApi.current
    val prefs: AppPreferences = appPrefs.raw
    val scope = rememberCoroutineScope()

    val stored = kind.storedHash(prefs)
    // With no stored hash there is nothing to check, so the dialog opens straight at the new-PIN
    // fields. The flag survives configuration changes and resets when the kind changes.
    var verified by rememberSaveable(kind) { mutableStateOf(stored.isBlank()) }
    var removing by remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val title = when (kind) {
        PinKind.STOCK -> strings.stockPinSettingsTitle
        PinKind.APP -> strings.appPinSettingsTitle
        PinKind.EMPLOYEE -> strings.employeePinSettingsTitle
    }
    val snackbar = LocalSnackbar.current

    fun persist(hash: String) {
        // Ignores repeat taps while a save is running, so only one request is in flight at a time.
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            runCatching {
                val apiKind = kind.apiKind
                // The hash is read again at send time and sent with the new one, so the server
                // gets the value held before this change.
                val storedBefore = kind.storedHash(prefs)
                api.setStockPin(hash, apiKind, storedBefore)
            }
                .onSuccess {
                    // The local hash and sync flag change only after the server call succeeds. On
                    // failure the old hash stays and a network error is shown.
                    kind.setStoredHash(prefs, hash)
                    kind.setSynced(prefs, true)
                    // PIN приложения после сохранения остаётся открытым;
                    // остальные открываются, только если PIN снят.
                    kind.setUnlocked(kind == PinKind.APP || hash.isBlank())
                    snackbar.showText(if (hash.isBlank()) strings.pinRemovedToast else strings.pinSavedToast)
                    onDismiss()
                }
                .onFailure { error.value = strings.errorNetwork }
            // Reached after both success and failure, so the buttons are enabled again either way.
            busy.value = false
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
            )
        },
        text = {
            // Пока текущий PIN не подтверждён, показываем только поле для его проверки.
            if (!verified) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(strings.stockPinEnter)
                    PinPlate(current, onDone = {
                        if (pinHashOf(kind, current.value.trim()) == kind.storedHash(prefs)) {
                            verified = true
                            error.value = null
                        } else error.value = strings.stockPinWrong
                    })
                    error.value?.let { msg ->
                        Text(msg, color = Orange, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(strings.stockPinKeepHint)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        InputCaption(strings.stockPinNew, Modifier.weight(1f))
                        TextButton(onClick = { removing = true }, enabled = !busy.value) {
                            Text(strings.removePin, color = Green, fontWeight = FontWeight.Bold)
                        }
                    }
                    VerifiedPinPlate(newPin)
                    PurePinField(newPin, autoFocus = false)
                    InputCaption(strings.stockPinRepeat)
                    PinPlate(confirmPin)
                    error.value?.let { msg ->
                        Text(msg, color = Orange, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        dismissButton = {
            Row {
                // Enabled only after the remove button is pressed; it clears that state and any
                // error.
                TextButton(onClick = {
                    removing = false
                    error.value = null
                }, enabled = !busy.value && removing) {
                    Text(strings.cancel, color = Red, fontWeight = FontWeight.SemiBold)
                }
                TextButton(onClick = { if (!busy.value) onDismiss() }) {
                    Text(strings.cancel, color = Red, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!verified) {
                        if (pinHashOf(kind, current.value.trim()) == kind.storedHash(prefs)) {
                            verified = true
                            error.value = null
                        } else error.value = strings.stockPinWrong
                    } else {
                        // Pressing OK clears any pending removal before the new PIN is checked.
                        removing = false
                        when {
                            // A new PIN needs at least 4 characters and must match the repeat
                            // field before it is hashed and saved.
                            newPin.value.length < 4 -> error.value = strings.stockPinShort
                            newPin.value != confirmPin.value -> error.value = strings.stockPinMismatch
                            else -> persist(pinHashOf(kind, newPin.value.trim()))
                        }
                    }
                },
                enabled = !busy.value,
            ) {
                Text(strings.ok, color = Green, fontWeight = FontWeight.Bold)
            }
        },
    )
}
