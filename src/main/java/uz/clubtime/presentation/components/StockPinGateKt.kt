package uz.clubtime.presentation.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.pinHashOf

/**
 * Needs at least 4 characters and no lock time left.
 */
fun canSubmitPin(pinLength: Int, waitSec: Int) = pinLength >= 4 && waitSec <= 0

// Submit handler of the unlock panel: a matching PIN clears the failure counter and unlocks,
// every fifth miss in a row locks input for a growing time (30 s doubled per step, at most 15 min).
private fun submitUnlockPin(
    waitSec: Int,
    kind: PinKind,
    storedHash: String,
    prefs: AppPreferences,
    onUnlocked: () -> Unit,
    pinState: MutableState<String>,
    lockedUntilState: MutableState<Long>,
    errorState: MutableState<Boolean>,
    nowMsState: MutableState<Long>,
) {
    var pin by pinState
    var lockedUntil by lockedUntilState
    var error by errorState
    var nowMs by nowMsState
    // While a lock is running, submits do nothing and do not count as misses.
    if (waitSec <= 0) {
        // Surrounding spaces are ignored; only the hash is compared.
        if (pinHashOf(kind, pin.trim()) == storedHash) {
            // Clears both the saved and the on-screen lock so a later miss starts counting from
            // zero.
            prefs.pinFails = 0
            prefs.pinLockedUntilMs = 0L
            lockedUntil = 0L
            kind.unlocked = true
            onUnlocked()
        } else {
            error = true
            pin = ""
            val fails = prefs.pinFails + 1
            prefs.pinFails = fails
            if (fails % 5 == 0) {
                val step = (fails / 5).coerceAtMost(5)
                // Misses 5, 10, 15, 20 and 25 give 30, 60, 120, 240 and 480 s; step stops at 5, so
                // every later fifth miss also gives 480 s.
                val waitMs = (30_000L shl (step - 1)).coerceAtMost(900_000L)
                val until = ServerClock.now().toEpochMilliseconds() + waitMs
                prefs.pinLockedUntilMs = until
                lockedUntil = until
                // Refreshes the clock so the countdown starts from the new lock at once.
                nowMs = ServerClock.now().toEpochMilliseconds()
            }
        }
    }
}

private fun onUnlockPinChange(
    v: String,
    pinState: MutableState<String>,
    errorState: MutableState<Boolean>,
) {
    var pin by pinState
    var error by errorState
    // Typing clears the error and input stops at 32 characters.
    pin = v.take(32)
    error = false
}

/**
 * The panel cannot be closed while a request is running.
 */
private fun dismissUnlessBusy(busyState: MutableState<Boolean>, onDismiss: () -> Unit) {
    val busy by busyState
    if (!busy) {
        onDismiss()
    }
}

// Starts sending a reset code unless a request is already running.
private fun requestResetCode(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorTextState: MutableState<String?>,
    request: suspend CoroutineScope.() -> Unit,
) {
    var busy by busyState
    var errorText by errorTextState
    if (busy) return
    busy = true
    errorText = null
    scope.launch(block = request)
}

// Checks the entered reset code once it has at least 6 characters and nothing else is running.
private fun confirmResetCode(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    codeState: MutableState<String>,
    errorTextState: MutableState<String?>,
    confirm: suspend CoroutineScope.() -> Unit,
) {
    var busy by busyState
    val code by codeState
    var errorText by errorTextState
    if (!busy && code.length >= 6) {
        busy = true
        errorText = null
        scope.launch(block = confirm)
    }
}

private fun onPinFieldChange(v: String, onChange: (String) -> Unit) {
    onChange(v.take(32))
}
