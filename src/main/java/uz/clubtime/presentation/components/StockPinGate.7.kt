package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.PinKind
import uz.clubtime.data.remote.api.TimeClubApi

// ─── LOGIN (cash) actions that gate behind the Stock PIN ────────────────

/**
 * Cash-pad action that the stock PIN must authorise before it executes.
 */
enum class LoginGatedAction { Stock, Proceeds }

/** Shows the shared [StockPinDialog] for the pending cash-pad action and checks
 *  the entered PIN via [api] `authorizeStockPin`. On success calls [onAuthorized];
 *  on failure shows the error and hands the cooldown back to the dialog. */
@Composable
fun StockPinGateHost(
    pending: LoginGatedAction?,
    api: TimeClubApi,
    scope: CoroutineScope,
    onAuthorized: (LoginGatedAction, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val snackbar = LocalSnackbarController.current
    StockPinDialog(
        request = pending,
        onSubmit = { action, pin, deferAcquire, done ->
            api.authorizeStockPin(pin = pin, deferAcquire = deferAcquire) { e ->
                scope.launch {
                    if (e == null) {
                        onAuthorized(action, null)
                        done(null)
                    } else {
                        snackbar.error("${s.stockPinFailed.uppercase()} · ${stockPinApiError(s, e)}")
                        done(stockPinCooldownSeconds(e))
                    }
                }
            }
        },
        onCancel = onDismiss,
        strings = s,
    )
}

// ─── DIALOGS ────────────────────────────────────────────────────────────

/**
 * 6-digit PIN field. Attaches [requester] when present. Input is filtered to
 * digits and capped at 6 characters.
 */
@Composable
private fun PinField(
    value: String,
    label: String,
    requester: FocusRequester? = null,
    onValueChange: (String) -> Unit,
) {
    val colors = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = label.uppercase(),
            color = colors.textMuted,
            style = AppTheme.type.overline,
        )
        BasicTextField(
            value = value,
            onValueChange = { input ->
                onValueChange(input.filter { it.isDigit() }.take(6))
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
            visualTransformation = PasswordVisualTransformation(),
            textStyle = AppTheme.type.mono.copy(color = colors.textPrimary),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier
                .fillMaxWidth()
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                .clip(RoundedCornerShape(Radii.lg))
                .background(colors.background)
                .border(width = 1.dp, color = colors.brandIvory, shape = RoundedCornerShape(Radii.lg))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}

private fun pinRowTitleOf(kind: PinKind, s: Strings): String = when (kind) {
    PinKind.Shift -> s.stockPin
}

/**
 * Dialog to verify the current PIN (when one is set), then set, change or remove it.
 */
@Composable
fun PinSettingsDialog(
    kind: PinKind,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    val prefs = koinInject<AppPreferences>()
    val api = koinInject<TimeClubApi>()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbarController.current

    val hasPin = remember { kind.storedHash(prefs).isNotBlank() }
    // If no PIN exists yet there's nothing to verify — go straight to "Set".
    var verified by remember { mutableStateOf(!hasPin) }
    var busy by remember { mutableStateOf(false) }
    var current by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var errorText by remember { mutableStateOf<String?>(null) }
    var showReset by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }

    // Saves [pin] on the server and, once acknowledged, in the local pref; then closes.
    fun persist(pin: String) {
        pinPersist(scope, { busy = it }, { errorText = it }, api,
            snackbarError = snackbar::error, failTitle = s.stockPinFailed, cantSaveBody = s.stockPinCantSave,
            op = { commit -> api.setShiftPin(shiftPin = pin, commit = commit) },
            rollback = { },
        ) {
            when (kind) {
                PinKind.Shift -> prefs.setShiftStockPin(pin)
            }
            onDismiss()
        }
    }

    // Reset confirmation replaces the settings dialog; cancelling returns to it.
    if (showReset) {
        PinResetDialog(
            kind = kind,
            onReset = {
                when (kind) {
                    PinKind.Shift -> prefs.setShiftStockPin("") // wipe — the user sets a fresh PIN after
                }
                showReset = false
                onDismiss()
            },
            onCancel = { showReset = false },
        )
        return
    }

    // Focus the first PIN field shortly after opening and after each step change.
    val firstField = remember { FocusRequester() }
    LaunchedEffect(verified) {
        delay(180L)
        runCatching { firstField.requestFocus() }
    }

    AppDialog(
        title = pinRowTitleOf(kind, s),
        subtitle = if (!verified) s.stockPinVerifyBody else s.stockPinSetBody,
        headerIcon = Icons.Filled.Lock,
        accent = colors.accent,
        actions = buildList {
            add(DialogAction(label = s.cancel) { if (!busy) onDismiss() })
            if (!verified) {
                add(DialogAction(label = s.next, style = DialogActionStyle.PRIMARY) {
                    // Local compare against the stored hash.
                    if (kind.storedHash(prefs) == ShiftHandoff.hashShiftPin(current)) {
                        verified = true
                        errorText = null
                    } else {
                        errorText = s.stockPinWrong
                    }
                })
            } else {
                if (hasPin) {
                    // Flag the removal so only the Remove button shows the spinner.
                    add(DialogAction(label = s.stockPinRemoveBtn, busy = busy && removing) {
                        removing = true
                        // An empty PIN removes it.
                        persist("")
                    })
                }
                add(DialogAction(
                    label = s.save, style = DialogActionStyle.PRIMARY,
                    busy = busy && !removing,
                ) {
                    removing = false
                    when {
                        newPin.length != 6 -> { errorText = s.stockPinMustBe6; return@DialogAction }
                        newPin != confirmPin -> { errorText = s.stockPinMismatch; return@DialogAction }
                    }
                    persist(newPin)
                })
            }
        },
        onDismiss = { if (!busy) onDismiss() },
        autoCloseOnBack = false,
        dismissOnBackdrop = true,
    ) {
        // Errors render inline as a caption under the fields.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!verified) {
                PinField(current, s.stockPinCurrent, firstField) { current = it; errorText = null }
                Text(text = s.stockPinForgot,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { showReset = true }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    color = colors.accent, style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold))
            } else {
                PinField(newPin, s.stockPinNew, firstField) { newPin = it; errorText = null }
                PinField(confirmPin, s.stockPinConfirm) { confirmPin = it; errorText = null }
            }
            val err = errorText
            if (err != null) {
                Text(text = err, color = colors.over, style = AppTheme.type.caption)
            }
        }
    }
}

/**
 * Runs [op] while marking the dialog busy. On success calls [onAck]; on failure
 * calls [rollback], shows the error inline and as a snackbar, and reports it via [api].
 */
private fun pinPersist(
    scope: kotlinx.coroutines.CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    api: TimeClubApi,
    snackbarError: (String) -> Unit,
    failTitle: String,
    cantSaveBody: String,
    op: (commit: (uz.clubtime.data.remote.api.ApiResult<Unit>) -> Unit) -> Unit,
    rollback: () -> Unit,
    onAck: () -> Unit,
) {
    setError(null)
    setBusy(true)
    op { ack ->
        scope.launch {
            setBusy(false)
            when (ack) {
                is uz.clubtime.data.remote.api.ApiResult.Ok -> onAck()
                else -> {
                    rollback()
                    val msg = when (ack) {
                        is uz.clubtime.data.remote.api.ApiResult.Error ->
                            ack.message.ifBlank { cantSaveBody }
                        else -> cantSaveBody
                    }
                    setError(msg)
                    api.clientError(failTitle, msg)
                    snackbarError("${failTitle.uppercase()} · $msg")
                }
            }
        }
    }
}

/** Server error → a user message for a rejected PIN set; unmapped codes fall
 *  back to the server message or the generic failure text. */
private fun pinPersistMessage(s: Strings, err: uz.clubtime.data.remote.api.ApiResult.Error): String = when {
    err.httpCode >= 500 -> s.pinErrServer
    err.code in setOf(3, 4) || err.httpCode == 409 -> s.pinErrInUse
    err.httpCode == 429 || err.code == -2 || err.code == 400 || err.code == 404 -> s.pinErrRejected
    err.code == -3 || err.code == -4 || err.code == 423 -> s.pinErrLocked
    err.code == -1 || err.code == 408 || err.code == 499 -> s.networkError
    else -> err.message.ifBlank { s.pinFailed }
}
