package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.ServerClock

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

    val pin = remember { mutableStateOf("") }
    val showPin = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    val showReset = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(160)
        runCatching { focus.requestFocus() }
    }

    // Lockout deadline from prefs, and a clock that ticks while the lockout runs.
    val lockedUntil = remember { mutableStateOf(prefs.pinLockedUntilMs) }
    val nowMs = remember { mutableStateOf(ServerClock.now().toEpochMilliseconds()) }
    LaunchedEffect(lockedUntil.value) {
        while (lockedUntil.value > nowMs.value) {
            delay(500)
            nowMs.value = ServerClock.now().toEpochMilliseconds()
        }
    }
    val waitSec = (((lockedUntil.value - nowMs.value) / 1000).toInt()).coerceAtLeast(0)

    val tryUnlock = {
        if (waitSec > 0) {
            error.value = false
        } else {
            val entered = pin.value
            if (kind.matches(entered, storedHash)) {
                kind.setUnlocked(true)
                clearPinAttempts(prefs, lockedUntil)
                error.value = false
                onUnlocked()
            } else {
                error.value = true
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
                waitSec > 0 -> Text(s.pinWait(waitSec), color = c.over, style = AppTheme.type.caption)
                error.value -> Text(s.stockPinWrong, color = c.over, style = AppTheme.type.caption)
            }

            val canSubmit = canSubmitPin(pin.value.length, waitSec)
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

    if (showReset.value) {
        PinResetDialog(
            kind = kind,
            // Clears this PIN, marks it synced and unlocks it for the session.
            onConfirm = {
                kind.setStoredHash(prefs, "")
                kind.setSynced(prefs, true)
                kind.setUnlocked(true)
                onCleared()
                showReset.value = false
            },
            onDismiss = { showReset.value = false },
        )
    }
}
