package uz.clubtime.presentation.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.pinHashOf
import uz.clubtime.data.remote.api.TimeClubApi

/**
 * Sends a newly set (or removed) PIN hash to the server and, once it is
 * accepted, stores it locally and closes the settings.
 */
private fun CoroutineScope.persistStockPin(
    busy: MutableState<Boolean>,
    errorText: MutableState<String?>,
    api: TimeClubApi,
    kind: PinKind,
    prefs: AppPreferences,
    snackbar: SnackbarController,
    s: Strings,
    onDismiss: () -> Unit,
    newHash: String,
) {
    if (busy.value) return
    busy.value = true
    errorText.value = null
    launch {
        runCatching { api.setStockPin(newHash, kind.apiKind, kind.storedHash(prefs)) }
            .onSuccess {
                kind.setStoredHash(prefs, newHash)
                kind.setSynced(prefs, true)
                // The app PIN stays unlocked; other kinds lock again unless the PIN was removed.
                kind.setUnlocked(kind == PinKind.APP || newHash.isBlank())
                snackbar.showText(if (newHash.isBlank()) s.pinRemovedToast else s.pinSavedToast)
                onDismiss()
            }
            .onFailure { errorText.value = s.errorNetwork }
        busy.value = false
    }
}

private fun submitStockPin(
    kind: PinKind,
    prefs: AppPreferences,
    s: Strings,
    busy: MutableState<Boolean>,
    verified: MutableState<Boolean>,
    current: MutableState<String>,
    errorText: MutableState<String?>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    removing: MutableState<Boolean>,
    scope: CoroutineScope,
    api: TimeClubApi,
    snackbar: SnackbarController,
    onDismiss: () -> Unit,
) {
    if (busy.value) return
    if (!verified.value) {
        // Step 1: check the current PIN against the locally stored hash.
        val ok = pinHashOf(kind, current.value.trim()) == kind.storedHash(prefs)
        if (ok) {
            verified.value = true
            errorText.value = null
        } else {
            errorText.value = s.stockPinWrong
        }
        return
    }
    when {
        newPin.value.length < 4 -> errorText.value = s.stockPinShort
        newPin.value != confirmPin.value -> errorText.value = s.stockPinMismatch
        else -> {
            removing.value = false
            scope.persistStockPin(busy, errorText, api, kind, prefs, snackbar, s, onDismiss, pinHashOf(kind, newPin.value.trim()))
        }
    }
}

private fun resetPinFromScreen(
    kind: PinKind,
    prefs: AppPreferences,
    snackbar: SnackbarController,
    s: Strings,
    onDismiss: () -> Unit,
    forgotConfirm: MutableState<Boolean>,
) {
    kind.setStoredHash(prefs, "")
    kind.setSynced(prefs, true)
    kind.setUnlocked(true)
    snackbar.showText(s.pinRemovedToast)
    forgotConfirm.value = false
    onDismiss()
}

private fun resetPinFromDialog(
    kind: PinKind,
    prefs: AppPreferences,
    onDismiss: () -> Unit,
    forgotConfirm: MutableState<Boolean>,
) {
    kind.setStoredHash(prefs, "")
    kind.setSynced(prefs, true)
    kind.setUnlocked(true)
    forgotConfirm.value = false
    onDismiss()
}
