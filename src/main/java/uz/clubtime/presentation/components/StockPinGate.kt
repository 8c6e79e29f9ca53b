/*
 * PIN locks for the stock area and for the app: screens and dialogs ask for a PIN, check it
 * against a stored hash, lock input after repeated misses, and let the user set, change, remove or
 * reset a PIN. PinGate and AppPinLockScreen both render PinUnlockPanel, which hashes the entry
 * with pinHashOf for the given PinKind and compares it with the stored hash. On a match it sets
 * kind.unlocked for the session. Misses are counted in AppPreferences and turned into a lockout
 * deadline that the panel counts down. Setting or removing a PIN calls the server first and only
 * then writes the hash to preferences. The forgot-PIN path asks the server for a code, confirms
 * it, and then clears the local hash, while cash-pad actions check the PIN remotely through
 * StockPinDialog.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.pinHashOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.core.util.ServerClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.Dimens
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.runtime.rememberCoroutineScope
import io.ktor.client.plugins.ClientRequestException
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.saveable.rememberSaveable

/** Har bir alohida PIN uchun hash — sklad PIN bilan ma'lumot PIN bir xil PIN qo'yilganda ham chalkashmasin. */
fun stockPinHashOf(pin: String): String = pinHashOf(PinKind.STOCK, pin)

/**
 * Label for the settings row of each PIN kind. The when is an expression over the enum, so it must
 * name every entry to compile.
 */
fun pinRowTitleOf(kind: PinKind, s: Strings): String = when (kind) {
    PinKind.STOCK -> s.stockPinRow
    PinKind.APP -> s.appPinRow
}

/**
 * Heading of the unlock panel, chosen per kind in the same way as the row title.
 */
private fun lockTitleOf(kind: PinKind, s: Strings): String = when (kind) {
    PinKind.STOCK -> s.stockPinTitle
    PinKind.APP -> s.appPinTitle
}

/**
 * Prompt under the unlock heading, one string per kind.
 */
private fun lockBodyOf(kind: PinKind, s: Strings): String = when (kind) {
    PinKind.STOCK -> s.stockPinEnter
    PinKind.APP -> s.appPinEnter
}

/** Sklad PIN bilan [PinGate]ga yo'naltiramiz. */
@Composable
fun StockPinGate(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // Only fixes the kind to STOCK. All the gating logic lives in PinGate.
    PinGate(PinKind.STOCK, title, onBack, content)
}

/**
 * Wraps content behind the PIN of kind. When no hash is stored, or the kind was already unlocked
 * earlier in this session, content is shown at once. Otherwise a full-screen header and the unlock
 * panel replace it until a correct PIN or a completed reset flips one of the two local states
 * below.
 */
@Composable
fun PinGate(
    kind: PinKind,
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    val prefs = koinInject<AppPreferences>()
    // demoPin bo'lsa, saqlangan PIN o'rniga uning hashi tekshiriladi.
    val demoPin = kind.demoPin
    // The hash this gate compares against is built from the kind's demo PIN when one exists, and
    // is otherwise the hash kept in preferences.
    val storedHash = if (demoPin != null) {
        pinHashOf(kind, demoPin) ?: kind.storedHash(prefs)
    } else {
        kind.storedHash(prefs)
    }
    // Seeded from the session-wide kind.unlocked. It is kept as local state so the panel's
    // onUnlocked callback can flip it and recompose this gate into content.
    val unlocked = remember { mutableStateOf(kind.unlocked) }
    // Hash bo'sh bo'lsa, PIN qo'yilmagan deb hisoblanadi.
    val pinSet = remember { mutableStateOf(storedHash.isNotBlank()) }
    // Early return: when either condition holds, nothing else of the gate is composed, so the
    // panel and its lockout ticker never start.
    if (!pinSet.value || unlocked.value) {
        content()
        return
    }
    // Modal emas — to'liq ekran, sarlavha va PIN paneli bilan.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // onBack stays reachable from the header, so the user can leave without entering a PIN.
        FullScreenHeader(title, onBack)
        // onUnlocked opens this gate only. onCleared records that the PIN is gone, so the same
        // gate stops asking.
        PinUnlockPanel(
            kind = kind,
            storedHash = storedHash,
            onUnlocked = { unlocked.value = true },
            onCleared = { pinSet.value = false },
        )
    }
}

/**
 * Shared submit rule for the unlock panel and StockPinDialog: at least four characters and no
 * running lockout. For example, length 3 gives false, length 4 with waitSec 0 gives true, and
 * length 6 with waitSec 12 gives false.
 */
fun canSubmitPin(pinLength: Int, waitSec: Int) = pinLength >= 4 && waitSec <= 0

/**
 * A matching PIN clears the failure counter and any running lock, on screen and in prefs, so a
 * later miss starts counting from zero.
 */
internal fun clearPinAttempts(prefs: AppPreferences, lockedUntilState: MutableState<Long>) {
    // Delegating to the MutableState means the write below recomposes whoever reads
    // lockedUntilState, so the countdown disappears at once.
    var lockedUntil by lockedUntilState
    // Both prefs fields are single values with no PinKind, so one miss counter and one deadline
    // are shared by the STOCK and APP kinds.
    prefs.pinFails = 0
    prefs.pinLockedUntilMs = 0L
    lockedUntil = 0L
}

/**
 * Counts a wrong PIN: every fifth miss in a row locks input for a growing time (30 s doubled per
 * step, at most 15 min).
 */
internal fun registerPinFailure(
    prefs: AppPreferences,
    lockedUntilState: MutableState<Long>,
    nowMsState: MutableState<Long>,
) {
    // Worked numbers: misses 1 to 4 only count. The 5th gives step 1 and 30 000 ms, the 10th step
    // 2 and 60 000 ms, the 15th 120 000 ms, the 20th 240 000 ms and the 25th 480 000 ms. From the
    // 30th on, step stays at 5, so the wait stays at 480 000 ms and the 900 000 ms bound is never
    // reached.
    var lockedUntil by lockedUntilState
    var nowMs by nowMsState
    // The counter is read from and written back to prefs, so misses survive leaving the panel and
    // restarting the app. clearPinAttempts sets it back to 0 after a correct PIN.
    val fails = prefs.pinFails + 1
    prefs.pinFails = fails
    // Only every fifth miss locks. Misses in between leave the deadline untouched.
    if (fails % 5 == 0) {
        val step = (fails / 5).coerceAtMost(5)
        // shl doubles the 30 s base per step: step 1 shifts by 0, and step 5 shifts by 4, giving
        // 480 000 ms.
        val waitMs = (30_000L shl (step - 1)).coerceAtMost(900_000L)
        // The deadline is an epoch-millisecond instant from ServerClock, the same clock the
        // panel's ticker reads, so the two compare directly.
        val until = ServerClock.now().toEpochMilliseconds() + waitMs
        // Persisted so that a new panel picks the lockout up from prefs on its first composition.
        prefs.pinLockedUntilMs = until
        lockedUntil = until
        // Refreshing now here makes waitSec correct at once, before the ticker (restarted by the
        // new lockedUntil value) takes its first 500 ms step.
        nowMs = ServerClock.now().toEpochMilliseconds()
    }
}

/**
 * Caps typed input at 32 characters and clears the error flag on every change.
 */
private fun onUnlockPinChange(
    v: String,
    pinState: MutableState<String>,
    errorState: MutableState<Boolean>,
) {
    var pin by pinState
    var error by errorState
    pin = v.take(32)
    error = false
}

/**
 * Ignores a dismiss while a request is running, so the dialog stays open until the in-flight call
 * has written its result.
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
    // The busy flag works as a lock. It is set before launching, and the request block itself must
    // clear it, as sendPinCode does after both its success and failure paths.
    if (busy) return
    busy = true
    // A previous error is cleared before the new attempt, so a stale message does not sit next to
    // the spinner.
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
    // The code field keeps only digits and at most six of them, so this length check passes only
    // for exactly six digits.
    if (!busy && code.length >= 6) {
        busy = true
        errorText = null
        scope.launch(block = confirm)
    }
}

/**
 * Applies the same 32-character cap as the unlock field before handing the value to the caller's
 * onChange.
 */
private fun onPinFieldChange(v: String, onChange: (String) -> Unit) {
    onChange(v.take(32))
}

/**
 * Asks the server to send a PIN reset code for [kind]; the answer says where it went
 * ("telegram" or "email"), and the dialog moves on to the code step.
 */
internal fun sendPinCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    errorText: MutableState<String?>,
    api: TimeClubApi,
    kind: PinKind,
    sentVia: MutableState<String>,
    step: MutableState<Int>,
    s: Strings,
) = requestResetCode(scope, busy, errorText) {
    // Runs in the dialog's coroutine scope after requestResetCode has set busy. The returned
    // string is stored as the delivery channel, and step 1 switches the dialog to the code field.
    try {
        sentVia.value = api.sendPinResetCode(kind.apiKind)
        step.value = 1
    } catch (e: Throwable) {
        // An HTTP 429 response shows the locked text. Every other failure, including non-HTTP
        // exceptions, shows the network error.
        errorText.value = if (isHttp(e, 429)) s.pinErrLocked else s.errorNetwork
    }
    // Reached after both branches, releasing the busy lock that requestResetCode took.
    busy.value = false
}

/** Checks the reset code with the server; a rejected code shows the wrong-PIN text. */
internal fun confirmPinReset(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    errorText: MutableState<String?>,
    api: TimeClubApi,
    onDone: () -> Unit,
    s: Strings,
) = confirmResetCode(scope, busy, code, errorText) {
    // onDone runs only if the server call returns without throwing. In PinResetDialog, onDone is
    // the onConfirm that wipes the local PIN.
    try {
        api.confirmPinResetCode(code.value)
        onDone()
    } catch (e: Throwable) {
        // 400 and 404 answers count as a wrong code and reuse the wrong-PIN text. The code stays
        // in the field for correction.
        errorText.value = if (isHttp(e, 400) || isHttp(e, 404)) s.stockPinWrong else s.errorNetwork
    }
    // Cleared in both outcomes, so Confirm becomes usable again after an error.
    busy.value = false
}

/** Label of the reset-code field: six digit places. */
@Composable
internal fun PinCodeLabel(s: Strings, colors: AppColorPalette) {
    // s is not read here. The six bullets only hint at the expected length of the code.
    Text("\u2022 \u2022 \u2022 \u2022 \u2022 \u2022", color = colors.muted, style = AppTheme.type.caption)
}

// Full-screen app PIN lock: shows the unlock panel over a themed background.
// A demo PIN, when set, takes precedence over the hash stored in preferences.
@Composable
fun AppPinLockScreen(onUnlocked: () -> Unit) {
    // Resolved from prefs on each composition, so it reflects the currently stored hash.
    val prefs: AppPreferences = koinInject()
    val colors = AppTheme.colors
    val demoPin = PinKind.APP.demoPin
    val storedHash = if (demoPin != null) {
        pinHashOf(PinKind.APP, demoPin) ?: PinKind.APP.storedHash(prefs)
    } else {
        PinKind.APP.storedHash(prefs)
    }
    // Fills the screen with the theme background so nothing behind the lock shows through.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .pointerInput(Unit) {
                // Consumes pointer input on the lock screen.
                detectTapGestures(onLongPress = { })
            },
    ) {
        // Both callbacks are onUnlocked, so a correct PIN and a completed forgot-PIN reset release
        // the lock in the same way.
        PinUnlockPanel(
            kind = PinKind.APP,
            storedHash = storedHash,
            onUnlocked = onUnlocked,
            onCleared = onUnlocked,
        )
    }
}

/**
 * Unlock form shared by PinGate and AppPinLockScreen. It holds the typed PIN, the show/hide
 * toggle, the error flag and the reset-dialog flag, and tracks the lockout deadline from prefs. On
 * a correct PIN it sets kind.unlocked, clears the miss counter and calls onUnlocked. onCleared is
 * reached only through the reset dialog.
 */
@Composable
private fun PinUnlockPanel(
    kind: PinKind,
    storedHash: String,
    onUnlocked: () -> Unit,
    onCleared: () -> Unit,
) {
    val prefs: AppPreferences = koinInject()
    val s = LocalStrings.current
    val c = AppTheme.colors

    // These states use remember, so the entry, the visibility toggle, the error and the dialog
    // flag all start fresh each time the panel enters composition.
    val pin = remember { mutableStateOf("") }
    val showPin = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    val showReset = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so it runs once per panel. Focus is requested after a 160 ms delay, and
    // runCatching swallows the exception requestFocus throws when the requester is not attached to
    // a field.
    LaunchedEffect(Unit) {
        delay(160)
        runCatching { focus.requestFocus() }
    }

    // Lockout deadline from prefs, and a clock that ticks while the lockout runs.
    val lockedUntil = remember { mutableStateOf(prefs.pinLockedUntilMs) }
    // Current time, used only to compute waitSec. It is advanced by the ticker below and by
    // registerPinFailure.
    val nowMs = remember { mutableStateOf(ServerClock.now().toEpochMilliseconds()) }
    // Restarts whenever a new deadline is set. It wakes every 500 ms and stops once now passes the
    // deadline, so no ticker runs while there is no lockout.
    LaunchedEffect(lockedUntil.value) {
        while (lockedUntil.value > nowMs.value) {
            delay(500)
            nowMs.value = ServerClock.now().toEpochMilliseconds()
        }
    }
    // Whole seconds left, truncated: 29 400 ms remaining gives 29, 900 ms gives 0, and any past
    // deadline clamps to 0. A value of 0 both hides the countdown text and lets canSubmitPin pass.
    val waitSec = (((lockedUntil.value - nowMs.value) / 1000).toInt()).coerceAtLeast(0)

    // Shared by the button and the submitOnEnter handler. During a lockout it only clears the
    // error; it neither hashes nor counts the entry.
    val tryUnlock = {
        if (waitSec > 0) {
            error.value = false
        } else {
            val entered = pin.value
            // The entry is trimmed and hashed with the same kind the stored hash was made for,
            // then compared as plain strings.
            if (pinHashOf(kind, entered.trim()) == storedHash) {
                // Session-wide flag. PinGate reads it on first composition, so other gates of this
                // kind open without asking.
                kind.unlocked = true
                // Resets the shared miss counter and any deadline, both in prefs and on screen.
                clearPinAttempts(prefs, lockedUntil)
                error.value = false
                onUnlocked()
            } else {
                error.value = true
                // The field is emptied after a miss so the next attempt starts fresh.
                // registerPinFailure may then start a lockout.
                pin.value = ""
                registerPinFailure(prefs, lockedUntil, nowMs)
            }
        }
    }

    // ── Layout ───────────────────────────────────────────────────────────────
    Column(
        modifier = Modifier.fillMaxSize().submitOnEnter { tryUnlock() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Centres the form in the space of the full-size column.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            // Width-capped PIN form in the centre; bottom padding lifts it slightly above
            // the exact middle.
            modifier = Modifier
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .padding(horizontal = Dimens.screenHPadding)
                .padding(bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative lock badge; its icon has no content description.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(c.accent.tint(12)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = c.accent,
                )
            }
            Text(
                lockTitleOf(kind, s),
                color = c.text,
                style = AppTheme.type.cardTitle,
            )
            Text(
                lockBodyOf(kind, s),
                color = c.text2,
                textAlign = TextAlign.Center,
                style = AppTheme.type.caption,
            )

            // Unlike PinField, this field neither filters to digits nor limits length. Typing
            // clears a shown error.
            OutlinedTextField(
                value = pin.value,
                onValueChange = {
                    if (error.value) error.value = false
                    pin.value = it
                },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = AppTheme.type.mono.copy(
                    fontSize = 22.sp,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                ),
                trailingIcon = {
                    IconButton(
                        onClick = { showPin.value = !showPin.value },
                        modifier = Modifier.focusProperties { canFocus = false },
                    ) {
                        Icon(
                            if (showPin.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = null,
                            tint = c.muted,
                        )
                    }
                },
                isError = error.value,
                visualTransformation = if (showPin.value) VisualTransformation.None else PasswordVisualTransformation('●'),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )

            // Feedback line: the lockout countdown, or the wrong-PIN error.
            when {
                // The lockout countdown wins over the wrong-PIN text when both apply, for example
                // right after the fifth miss.
                waitSec > 0 -> Text(s.pinWait(waitSec), color = c.over, style = AppTheme.type.caption)
                error.value -> Text(s.stockPinWrong, color = c.over, style = AppTheme.type.caption)
            }

            // Only the button is gated by this rule. The submitOnEnter path calls tryUnlock
            // without this length check.
            val canSubmit = canSubmitPin(pin.value.length, waitSec)
            // Colour and clickability both follow canSubmit, so a disabled button looks muted and
            // ignores taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(if (canSubmit) c.accent else c.surface2)
                    .clickable(enabled = canSubmit) { tryUnlock() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    s.stockPinOpen,
                    color = if (canSubmit) c.onButton else c.muted,
                    style = AppTheme.type.body.copy(fontWeight = FontWeight.Bold),
                )
            }

            Spacer(Modifier.height(2.dp))
            // Opens the reset dialog, and works even during a lockout.
            Text(
                text = s.stockPinForgot,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { showReset.value = true }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = c.accent,
                style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        }
    }

    // The dialog sits outside the column and is composed only while showReset is true.
    if (showReset.value) {
        // onConfirm runs only after the server has accepted the reset code. A blank stored hash is
        // what PinGate and the settings screens treat as no PIN.
        PinResetDialog(
            kind = kind,
            // Clears this PIN, marks it synced and unlocks it for the session.
            onConfirm = {
                kind.setStoredHash(prefs, "")
                kind.setSynced(prefs, true)
                kind.unlocked = true
                onCleared()
                showReset.value = false
            },
            onDismiss = { showReset.value = false },
        )
    }
}

/**
 * Two-step forgot-PIN dialog. Step 0 explains where a code will go and sends it through
 * sendPinCode. Step 1 takes the six-digit code and checks it through confirmPinReset, whose
 * success calls onConfirm. The busy flag blocks a second request and any dismissal while a call
 * runs, and errorText carries the last failure into whichever step is shown.
 */
@Composable
private fun PinResetDialog(
    kind: PinKind,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    val api = koinInject<TimeClubApi>()
    val scope = rememberCoroutineScope()
    // step 0 = explain + offer to send; step 1 = enter the code that was sent
    val step = remember { mutableStateOf(0) }
    // Shared lock for sending and confirming. It is set by the request helpers and cleared by the
    // blocks they launch.
    val busy = remember { mutableStateOf(false) }
    // Digits only, at most six, enforced in the field's onValueChange.
    val code = remember { mutableStateOf("") }
    // Where the code actually went: "telegram" or "email". Drives the
    // "sent to telegram / email" copy.
    val sentVia = remember { mutableStateOf("telegram") }
    // Null means no error. Any text is shown under the field and also marks the field as in error.
    val errorText = remember { mutableStateOf<String?>(null) }
    val codeFocus = remember { FocusRequester() }

    // Focus the code field shortly after the second step comes up.
    // Re-runs whenever the step changes.
    LaunchedEffect(step.value) {
        // Runs on every step change but acts only on step 1. The delay and runCatching match the
        // unlock panel's focus handling.
        if (step.value == 1) {
            delay(180)
            runCatching { codeFocus.requestFocus() }
        }
    }

    // The operator's Telegram handle and the local Gmail/Apple email are the
    // two places the code can go to. The email is masked for the display copy.
    val prefs = koinInject<AppPreferences>()
    // orEmpty turns a missing handle into an empty string, so the isNotBlank check below covers
    // both missing and blank handles.
    val tgHandle = prefs.getTelegramHandle().orEmpty()
    // The Gmail address is preferred; the Apple email is used only when no Gmail is stored.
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
        // Any sentVia other than "email" falls through to the generic sent text, including the
        // default "telegram".
        sentVia.value == "email" && maskedEmail != null -> s.stockPinCodeSentEmailTo(maskedEmail)
        sentVia.value == "email" -> s.stockPinCodeSentEmail
        else -> s.stockPinCodeSentBody
    }

    AppDialog(
        title = s.stockPinForgot,
        message = if (step.value == 0) destInfo else sentTo,
        icon = Icons.Filled.LockOpen,
        accent = colors.accent,
        // Two steps live in this one dialog, so an action must not close it.
        dismissOnAction = false,
        actions = buildList {
            // Cancel goes through the busy check, so it does nothing while a request runs.
            add(DialogAction(s.cancel) { dismissUnlessBusy(busy, onDismiss) })
            if (step.value == 0) {
                add(DialogAction(
                    label = s.stockPinSend,
                    style = DialogActionStyle.PRIMARY,
                    loading = busy.value,
                    onClick = { sendPinCode(scope, busy, errorText, api, kind, sentVia, step, s) },
                ))
            } else {
                // On step 1 the primary action confirms instead. Both primary actions show the
                // shared busy flag as loading.
                add(DialogAction(
                    label = s.confirm,
                    style = DialogActionStyle.PRIMARY,
                    loading = busy.value,
                    onClick = {
                        confirmPinReset(scope, busy, code, errorText, api, onConfirm, s)
                    },
                ))
            }
        },
        onDismiss = { dismissUnlessBusy(busy, onDismiss) },
        content = if (step.value == 1) {
            {
                // The code field appears only on step 1. On step 0, only an error line is shown,
                // when there is one.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Non-digits are dropped and the value is cut to six characters. Any edit
                    // clears the error.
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
                    errorText.value?.let { msg ->
                        Text(
                            text = msg, color = colors.over, style = AppTheme.type.caption,
                        )
                    }
                }
            }
        } else if (errorText.value != null) {
            {
                // The elvis keeps the Text argument non-null, although this branch is chosen only
                // when errorText is set.
                Text(
                    text = errorText.value ?: "",
                    color = colors.over,
                    style = AppTheme.type.caption,
                )
            }
        } else {
            // No extra content: the dialog shows only its message and actions.
            null
        },
    )
}

// Keeps the first (up to two) characters of the local part and the domain.
private fun maskEmail(e: String): String {
    val at = e.indexOf('@')
    // With no '@' (index -1) or '@' first (index 0), the string is returned unchanged and
    // unmasked.
    if (at <= 0) return e
    return e.take(minOf(2, at)) + "***" + e.substring(at)
}

/**
 * Only Ktor's ClientRequestException carries a status here. Any other Throwable yields false,
 * which the callers turn into the network error.
 */
private fun isHttp(e: Throwable, code: Int): Boolean =
    (e as? ClientRequestException)?.response?.status?.value == code

/**
 * PIN entry used by the settings screens and StockPinDialog. It owns only the show/hide flag and
 * passes each filtered value to onChange.
 */
@Composable
private fun PinField(
    value: String,
    label: String,
    focusRequester: FocusRequester? = null,
    onChange: (String) -> Unit,
) {
    val colors = AppTheme.colors
    // Eye toggle reveals or masks the PIN.
    var show by remember { mutableStateOf(false) }
    // Keeps digits only and at most four of them. Once the length-4 checks pass, every PIN entered
    // through this field has exactly four digits.
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            onChange(raw.filter { it.isDigit() }.take(4))
        },
        modifier = Modifier
            .fillMaxWidth()
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it },
        textStyle = if (show) AppTheme.type.body.copy(fontSize = 17.sp)
            else AppTheme.type.body.copy(fontSize = 19.sp, letterSpacing = 2.sp),
        label = { Text(label, color = colors.muted, style = AppTheme.type.caption.copy(fontSize = 14.sp)) },
        trailingIcon = {
            IconButton(
                onClick = { show = !show },
                modifier = Modifier.focusProperties { canFocus = false }
            ) {
                Icon(
                    imageVector = if (show) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = null,
                    tint = colors.muted,
                )
            }
        },
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation('\u25CF'),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}

@Composable
fun StockPinSettingsDialog(onDismiss: () -> Unit) {
    // Dialog form for the stock PIN, delegating to PinSettingsDialog.
    PinSettingsDialog(kind = PinKind.STOCK, onDismiss = onDismiss)
}

// PIN settings screen for [kind]: verifies the current PIN, then sets, changes or removes it.
@Composable
fun PinSettingsScreen(
    kind: PinKind,
    onDismiss: () -> Unit,
) {
    // When a PIN is stored, the current one is first checked locally. Then new and confirm fields
    // appear, plus a remove button when a PIN existed. Saving and removing go through
    // persistStockPin to the server. A forgot-PIN reset clears the PIN only locally, after the
    // server has confirmed the code.
    val S = LocalStrings.current
    val c = AppTheme.colors
    val prefs = koinInject<AppPreferences>()
    val api = koinInject<TimeClubApi>()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbarController.current

    // Read once when the screen opens, so the remove button and the verify step follow the PIN as
    // it was on entry.
    val hasPin = remember { kind.storedHash(prefs).isNotBlank() }
    val verifiedState = remember { mutableStateOf(!hasPin) } // no PIN → straight to "create"
    // Each state is kept both as a MutableState object and as a delegated var. The var is used in
    // the layout, and the object is handed to the top-level helpers so they can write it.
    var verified by verifiedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Tells the two buttons apart while busy, so only the button that started the request shows a
    // spinner.
    val removingState = remember { mutableStateOf(false) }
    var removing by removingState

    val currentState = remember { mutableStateOf("") }
    var current by currentState
    val newPinState = remember { mutableStateOf("") }
    var newPin by newPinState
    val confirmPinState = remember { mutableStateOf("") }
    var confirmPin by confirmPinState
    val errorTextState = remember { mutableStateOf<String?>(null) }
    var errorText by errorTextState

    val showResetState = remember { mutableStateOf(false) }
    var showReset by showResetState

    val requester = remember { FocusRequester() }
    // Keyed on verified, so focus moves again after the step changes. The same requester is
    // attached to whichever field comes first in the current step.
    LaunchedEffect(verified) {
        delay(220)
        runCatching { requester.requestFocus() }
    }

    FullScreenOverlay(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .submitOnEnter {
                    // Enter runs the same submit as the primary button but skips the ready check.
                    // submitStockPin's own busy guard and checks still apply.
                    submitStockPin(
                        kind, prefs, S, busyState, verifiedState, currentState, errorTextState,
                        newPinState, confirmPinState, removingState, scope, api, snackbar, onDismiss,
                    )
                },
            verticalArrangement = Arrangement.Top,
        ) {
            FullScreenHeader(title = pinRowTitleOf(kind, S), onBack = onDismiss)

            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Dimens.screenHPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (!verified) S.stockPinVerifyBody else S.stockPinSetBody,
                    style = AppTheme.type.body, color = c.text2,
                )
                if (!verified) {
                    // Every edit also clears the error line.
                    PinField(current, S.stockPinCurrent, requester) {
                        current = it; errorText = null
                    }
                    // "Forgot PIN?" — opens the reset confirmation.
                    Text(
                        S.stockPinForgot,
                        style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = c.accent,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { showReset = true }
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                    )
                } else {
                    // Only the first new-PIN field takes focus after verification.
                    PinField(newPin, S.stockPinNew, requester) {
                        newPin = it; errorText = null
                    }
                    PinField(confirmPin, S.stockPinConfirm) {
                        confirmPin = it; errorText = null
                    }
                }
                Spacer(Modifier.height(4.dp))
            }

            // Bottom bar kept outside the scroll, so the error line and the buttons stay visible
            // above the keyboard and the navigation bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(c.bg)
                    .padding(horizontal = Dimens.screenHPadding)
                    .padding(top = 10.dp, bottom = 12.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                errorText?.let {
                    Text(
                        it, style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = c.over,
                    )
                }
                // Primary CTA.
                val ready = if (!verified) current.length >= 4 else newPin.length >= 4
                // ready checks only the length of the field in use. Whether the new and confirm
                // PINs match is checked on submit.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(if (ready) c.accent else c.surface2)
                        .clickable(enabled = ready && !busy) {
                            submitStockPin(
                                kind, prefs, S, busyState, verifiedState, currentState, errorTextState,
                                newPinState, confirmPinState, removingState, scope, api, snackbar, onDismiss,
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows a spinner only when the save path started the request; removing moves
                    // the spinner to the remove button.
                    if (busy && !removing) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp), color = c.onButton, strokeWidth = 2.dp,
                        )
                    } else Text(
                        if (!verified) S.next else S.save,
                        style = AppTheme.type.body.copy(fontWeight = FontWeight.Bold),
                        color = if (ready) c.onButton else c.muted,
                    )
                }
                // Remove PIN — destructive, in the "set" state when a PIN already exists.
                if (verified && hasPin) {
                    // Removal is offered only after the current PIN was verified, and only when a
                    // PIN existed on entry.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(c.over.tint(10))
                            .clickable(enabled = !busy) {
                                // Set before the call so the spinner lands on this button.
                                // persistStockPin with a blank hash is the remove case, on the
                                // server and in prefs.
                                removing = true
                                scope.persistStockPin(
                                    busyState, errorTextState, api, kind, prefs,
                                    snackbar, S, onDismiss, "",
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (busy && removing) {
                            CircularProgressIndicator(
                                Modifier.size(20.dp), color = c.over, strokeWidth = 2.dp,
                            )
                        } else Text(
                            S.stockPinRemoveBtn,
                            style = AppTheme.type.body.copy(fontWeight = FontWeight.Bold),
                            color = c.over,
                        )
                    }
                }
            }
        }
    }

    // Forgot-PIN confirmation — sits above the overlay.
    if (showReset) {
        // onConfirm is called only after confirmPinReset has succeeded. resetPinFromScreen then
        // clears the PIN locally and closes the whole screen.
        PinResetDialog(
            kind = kind,
            onConfirm = { resetPinFromScreen(kind, prefs, snackbar, S, onDismiss, showResetState) },
            onDismiss = { showReset = false },
        )
    }
}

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
    // Bridges StockPinDialog to the server. The dialog supplies the action and the PIN, and this
    // host calls authorizeStockPin and turns its callback into either success or a cooldown.
    val s = LocalStrings.current
    val snackbar = LocalSnackbarController.current
    StockPinDialog(
        request = pending,
        onSubmit = { action, pin, deferAcquire, done ->
            api.authorizeStockPin(pin = pin, deferAcquire = deferAcquire) { e ->
                scope.launch {
                    // The callback is handled inside scope.launch, and a null error means the PIN
                    // was accepted.
                    if (e == null) {
                        // This host always passes null as the second argument.
                        onAuthorized(action, null)
                        done(null)
                    } else {
                        // The snackbar shows an uppercase title plus the mapped message. The
                        // dialog itself gets only a cooldown.
                        snackbar.showText("${s.stockPinFailed.uppercase()} · ${pinPersistMessage(s, e)}", isError = true)
                        // A lock-type error returns 30 seconds and any other error returns null,
                        // which done turns into 0, leaving input open.
                        done(stockPinCooldownSeconds(e))
                    }
                }
            }
        },
        onCancel = onDismiss,
        strings = s,
    )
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
    // Order matters: the old error is cleared and busy is set before op runs, so the UI is locked
    // before any commit can arrive.
    setError(null)
    setBusy(true)
    // op receives a commit callback. Busy stays true until that callback is invoked with the
    // server answer.
    op { ack ->
        scope.launch {
            // Busy is cleared first, so the dialog is usable again whatever the outcome.
            setBusy(false)
            when (ack) {
                is uz.clubtime.data.remote.api.ApiResult.Ok -> onAck()
                else -> {
                    // rollback runs before any message is shown, on every answer that is not Ok.
                    rollback()
                    // A blank server message, or an answer that is neither Ok nor Error, falls
                    // back to cantSaveBody.
                    val msg = when (ack) {
                        is uz.clubtime.data.remote.api.ApiResult.Error ->
                            ack.message.ifBlank { cantSaveBody }
                        else -> cantSaveBody
                    }
                    setError(msg)
                    // The same message goes to three places: inline through setError, to the
                    // server through clientError, and to the snackbar with the title uppercased.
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
    // First match wins, so order matters. An Error with httpCode 503 and code 4 gives
    // pinErrServer, not pinErrInUse. httpCode 409 gives pinErrInUse. httpCode 429 gives
    // pinErrRejected, even though stockPinCooldownSeconds treats 429 as a lock.
    err.httpCode >= 500 -> s.pinErrServer
    err.code in setOf(3, 4) || err.httpCode == 409 -> s.pinErrInUse
    err.httpCode == 429 || err.code == -2 || err.code == 400 || err.code == 404 -> s.pinErrRejected
    err.code == -3 || err.code == -4 || err.code == 423 -> s.pinErrLocked
    err.code == -1 || err.code == 408 || err.code == 499 -> s.networkError
    else -> err.message.ifBlank { s.pinFailed }
}

/**
 * Cooldown the server imposed after too many wrong PINs, or null when the error is not a lock.
 * The answer names no length, so the first step of the local lock-out (30 s) is used.
 */
internal fun stockPinCooldownSeconds(e: uz.clubtime.data.remote.api.ApiResult.Error): Int? =
    if (e.httpCode == 429 || e.code == -3 || e.code == -4 || e.code == 423) 30 else null

/**
 * Asks for the stock PIN before a cash-pad [request] runs. [onSubmit] gets the action, the PIN,
 * whether to defer taking control, and a callback that hands back a cooldown (null on success).
 */
@Composable
fun StockPinDialog(
    request: LoginGatedAction?,
    onSubmit: (LoginGatedAction, String, Boolean, (Int?) -> Unit) -> Unit,
    onCancel: () -> Unit,
    strings: Strings,
) {
    // Nothing is composed without a pending action, so the effects below run only while a request
    // is open.
    if (request == null) return
    // Keyed on request, so a new action starts with an empty PIN, no busy state and no cooldown.
    var pin by remember(request) { mutableStateOf("") }
    var busy by remember(request) { mutableStateOf(false) }
    var waitSec by remember(request) { mutableStateOf(0) }
    // Re-keyed on every change of waitSec. Each run waits one second and decrements once, so 30
    // reaches 0 after about 30 runs, and then the effect does nothing.
    LaunchedEffect(waitSec) {
        if (waitSec > 0) {
            delay(1_000L)
            waitSec -= 1
        }
    }
    // Guarded by busy as well as canSubmitPin. Because PinField allows at most four digits, this
    // means exactly four.
    val submit = {
        if (!busy && canSubmitPin(pin.length, waitSec)) {
            busy = true
            // This dialog always passes false for deferAcquire. The done callback resets busy,
            // empties the PIN and starts the returned cooldown, or 0 when it is null.
            onSubmit(request, pin, false) { cooldown ->
                busy = false
                pin = ""
                waitSec = cooldown ?: 0
            }
        }
    }
    // dismissOnAction is false, so the Open action keeps the dialog up while the request runs. The
    // Cancel action calls onCancel directly, while an outside dismiss is ignored during busy.
    AppDialog(
        title = strings.stockPinTitle,
        message = strings.stockPinEnter,
        icon = Icons.Filled.Lock,
        actions = listOf(
            DialogAction(strings.cancel, onClick = onCancel),
            DialogAction(strings.stockPinOpen, style = DialogActionStyle.PRIMARY, loading = busy, onClick = submit),
        ),
        onDismiss = { if (!busy) onCancel() },
        dismissOnAction = false,
    ) {
        PinField(pin, strings.stockPinCurrent) { pin = it }
        // The countdown line shows only while waitSec is above 0.
        if (waitSec > 0) Text(strings.pinWait(waitSec), color = AppTheme.colors.over, style = AppTheme.type.caption)
    }
}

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
    // Same busy-as-lock guard as requestResetCode. Busy is cleared at the end of the launched
    // block.
    if (busy.value) return
    busy.value = true
    errorText.value = null
    launch {
        // The server receives the new hash, the kind's apiKind and the hash stored before the
        // change. A blank new hash is the remove case.
        runCatching { api.setStockPin(newHash, kind.apiKind, kind.storedHash(prefs)) }
            .onSuccess {
                // Preferences change only after the server call returned without throwing, so a
                // failed request leaves the old PIN in place.
                kind.setStoredHash(prefs, newHash)
                kind.setSynced(prefs, true)
                // The app PIN stays unlocked; other kinds lock again unless the PIN was removed.
                kind.unlocked = kind == PinKind.APP || newHash.isBlank()
                snackbar.showText(if (newHash.isBlank()) s.pinRemovedToast else s.pinSavedToast)
                // On success the settings close. On failure the screen stays open and shows the
                // network error.
                onDismiss()
            }
            .onFailure { errorText.value = s.errorNetwork }
        // Runs after either outcome, freeing the buttons.
        busy.value = false
    }
}

/**
 * Submit handler of PinSettingsScreen for both steps. Before verification it only checks the
 * current PIN locally. After verification it validates the new PIN pair and hands the hash to
 * persistStockPin.
 */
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
        // A successful check only switches the step. The new PIN is asked for on the next submit.
        return
    }
    when {
        // Example: new PIN "12" gives the short text, "1234" with confirm "1243" gives the
        // mismatch text, and "1234" twice is saved.
        newPin.value.length < 4 -> errorText.value = s.stockPinShort
        newPin.value != confirmPin.value -> errorText.value = s.stockPinMismatch
        else -> {
            // Clears removing so the spinner shows on the save button, not the remove button.
            removing.value = false
            scope.persistStockPin(busy, errorText, api, kind, prefs, snackbar, s, onDismiss, pinHashOf(kind, newPin.value.trim()))
        }
    }
}

/**
 * Local-only clear after a confirmed reset: blank hash, synced flag set, kind unlocked for the
 * session, then a removed toast. Afterwards both the reset dialog and the screen close.
 */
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
    kind.unlocked = true
    snackbar.showText(s.pinRemovedToast)
    forgotConfirm.value = false
    onDismiss()
}

/**
 * Same local clear as resetPinFromScreen, without the toast.
 */
private fun resetPinFromDialog(
    kind: PinKind,
    prefs: AppPreferences,
    onDismiss: () -> Unit,
    forgotConfirm: MutableState<Boolean>,
) {
    kind.setStoredHash(prefs, "")
    kind.setSynced(prefs, true)
    kind.unlocked = true
    forgotConfirm.value = false
    onDismiss()
}

/** Диалог назначения, смены или снятия PIN указанного вида. */
@Composable
fun PinSettingsDialog(kind: PinKind, onDismiss: () -> Unit) {
    // AlertDialog form of the PIN settings. It has a verify step, then new and repeat fields with
    // a pending-removal flag, and OK either verifies, removes or saves. Saving goes through the
    // local persist function, which follows the same steps as persistStockPin.
    val strings = LocalStrings.current
    val api: TimeClubApi = koinInject()
    val prefs: AppPreferences = koinInject()
    val scope = rememberCoroutineScope()

    val stored = kind.storedHash(prefs)
    // rememberSaveable keyed on kind keeps the verified step across configuration changes. The
    // typed values below use remember and start empty again.
    var verified by rememberSaveable(kind) { mutableStateOf(stored.isBlank()) }
    // Set by the remove button and undone by the first Cancel. Only OK acts on it.
    var removing by remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val title = when (kind) {
        PinKind.STOCK -> strings.stockPinSettingsTitle
        PinKind.APP -> strings.appPinSettingsTitle
    }
    val snackbar = LocalSnackbarController.current

    // Bound to this dialog's state: busy guard, server call with the previous hash, local store
    // only on success, then toast and close.
    fun persist(hash: String) {
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            runCatching {
                val apiKind = kind.apiKind
                // Read inside the coroutine right before the call, so the server receives the hash
                // as it is stored at that moment.
                val storedBefore = kind.storedHash(prefs)
                api.setStockPin(hash, apiKind, storedBefore)
            }
                .onSuccess {
                    kind.setStoredHash(prefs, hash)
                    kind.setSynced(prefs, true)
                    // PIN приложения после сохранения остаётся открытым;
                    // остальные открываются, только если PIN снят.
                    kind.unlocked = kind == PinKind.APP || hash.isBlank()
                    snackbar.showText(if (hash.isBlank()) strings.pinRemovedToast else strings.pinSavedToast)
                    onDismiss()
                }
                .onFailure { error.value = strings.errorNetwork }
            // Cleared after either outcome.
            busy.value = false
        }
    }

    // Outside dismissal is ignored while a request runs.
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
                    PinField(current.value, strings.stockPinCurrent) { current.value = it }
                    error.value?.let { msg ->
                        Text(msg, color = AppTheme.colors.over, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(strings.stockPinKeepHint)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(strings.stockPinNew, Modifier.weight(1f))
                        // Only marks the removal as pending. Nothing is sent until OK is pressed.
                        TextButton(onClick = { removing = true }, enabled = !busy.value) {
                            Text(strings.removePin, color = AppTheme.colors.accent, fontWeight = FontWeight.Bold)
                        }
                    }
                    PinField(newPin.value, strings.stockPinNew) { newPin.value = it }
                    PinField(confirmPin.value, strings.stockPinRepeat) { confirmPin.value = it }
                    error.value?.let { msg ->
                        Text(msg, color = AppTheme.colors.over, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        dismissButton = {
            Row {
                // Undo for a pending removal. It is enabled only while removing is true and
                // nothing is running, and it also clears the error.
                TextButton(onClick = {
                    removing = false
                    error.value = null
                }, enabled = !busy.value && removing) {
                    Text(strings.cancel, color = AppTheme.colors.over, fontWeight = FontWeight.SemiBold)
                }
                // Closes the dialog unless a request is running.
                TextButton(onClick = { if (!busy.value) onDismiss() }) {
                    Text(strings.cancel, color = AppTheme.colors.over, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!verified) {
                        // Verification is local: the trimmed entry is hashed with the kind and
                        // compared to prefs, with no miss counter.
                        if (pinHashOf(kind, current.value.trim()) == kind.storedHash(prefs)) {
                            verified = true
                            error.value = null
                        } else error.value = strings.stockPinWrong
                    } else {
                        // Pressing OK with a pending removal clears the PIN; otherwise the new PIN
                        // is checked.
                        if (removing) {
                            // A blank hash removes the PIN once the server accepts it.
                            persist("")
                        } else {
                            // With no removal pending, the length and match checks run before the
                            // new hash is persisted.
                            when {
                                newPin.value.length < 4 -> error.value = strings.stockPinShort
                                newPin.value != confirmPin.value -> error.value = strings.stockPinMismatch
                                else -> persist(pinHashOf(kind, newPin.value.trim()))
                            }
                        }
                    }
                },
                enabled = !busy.value,
            ) {
                Text(strings.ok, color = AppTheme.colors.accent, fontWeight = FontWeight.Bold)
            }
        },
    )
}
