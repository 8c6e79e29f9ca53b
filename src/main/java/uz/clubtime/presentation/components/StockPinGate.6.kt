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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.PinKind
import uz.clubtime.data.remote.api.TimeClubApi

// PIN settings screen for [kind]: verifies the current PIN, then sets, changes or removes it.
@Composable
fun PinSettingsScreen(
    kind: PinKind,
    onDismiss: () -> Unit,
) {
    val S = LocalStrings.current
    val c = AppTheme.colors
    val prefs = koinInject<AppPreferences>()
    val api = koinInject<TimeClubApi>()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbarController.current

    // Computed once when the screen opens, so it keeps describing the PIN that existed on entry
    // even after this screen saves or removes one.
    val hasPin = remember { kind.storedHash(prefs).isNotBlank() }
    // With no stored PIN there is nothing to verify, so the screen starts in the set stage.
    val verifiedState = remember { mutableStateOf(!hasPin) } // no PIN → straight to "create"
    var verified by verifiedState
    // The screen reads the state holders through delegates, while submit and persist receive the
    // holders themselves so they can write back from outside composition.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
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
    // Keyed on verified, so focus moves again when the stage switches and a different field takes
    // the requester.
    LaunchedEffect(verified) {
        // Gives the field for the new stage time to enter composition before focus is requested.
        delay(220)
        // requestFocus throws if the requester is not yet attached to a field, so that failure is
        // swallowed instead of crashing.
        runCatching { requester.requestFocus() }
    }

    FullScreenOverlay(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .submitOnEnter {
                    // The Enter key runs the same submit path as the primary button.
                    submit(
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
                    PinField(current, S.stockPinCurrent, requester) {
                        // Any edit clears the previous error so stale messages do not stay next to
                        // corrected input.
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
                    PinField(newPin, S.stockPinNew, requester) {
                        newPin = it; errorText = null
                    }
                    // No requester is passed, so the new-PIN field gets the focus and the confirm
                    // field waits.
                    PinField(confirmPin, S.stockPinConfirm) {
                        confirmPin = it; errorText = null
                    }
                }
                Spacer(Modifier.height(4.dp))
            }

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
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(if (ready) c.accent else c.surface2)
                        .clickable(enabled = ready && !busy) {
                            submit(
                                kind, prefs, S, busyState, verifiedState, currentState, errorTextState,
                                newPinState, confirmPinState, removingState, scope, api, snackbar, onDismiss,
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // busy is shared by both buttons, and removing decides which of them shows the
                    // spinner.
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
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(c.over.tint(10))
                            .clickable(enabled = !busy) {
                                // Set before persist starts so the spinner appears on this button
                                // rather than on the primary one.
                                removing = true
                                // An empty PIN tells persist to clear the stored PIN instead of
                                // setting a new one.
                                persist(
                                    scope, busyState, errorTextState, api, kind, prefs,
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
        // Declared after the overlay so it is drawn on top of it.
        PinResetDialog(
            kind = kind,
            onConfirm = { onResetPinRequested(kind, prefs, snackbar, S, onDismiss, showResetState) },
            onDismiss = { showReset = false },
        )
    }
}
