/*
 * Adds keyboard and focus behaviour to Compose screens when isDesktopUi() reports a desktop UI;
 * most modifiers here return the receiver unchanged on other platforms. deskFocusRing draws an
 * accent border while focus is on the element or inside it, and the other desk modifiers build on
 * it. deskFocusSurface registers an entry with DeskFocusFirst while it is composed; that entry can
 * switch to keyboard input mode and focus the surface. DeskClockInput keeps its own
 * TextFieldValue, which shows HH:MM at rest and bare digits while focused. It commits typed digits
 * on blur, Enter or Tab, and steps the time with the arrow keys.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.modifier.ProvidableModifierLocal
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalTime
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.appPlatform
import uz.clubtime.core.util.diagMobileUi

/**
 * Upper width bound that deskCompactPage applies to desktop pages.
 */
internal val DeskCompactWidth = 640.dp

internal val DeskContentMaxWidth = 1680.dp

// Ring corner radius in px; negative means "not provided".
internal val ModifierLocalDeskRingRadius: ProvidableModifierLocal<Float> =
    modifierLocalOf { -1f }

/**
 * widthIn comes before fillMaxWidth, so the fill is capped at DeskCompactWidth rather than taking
 * the whole window; the page still fills the full height. On mobile the page takes the whole
 * screen.
 */
fun Modifier.deskCompactPage(): Modifier = if (isDesktopUi()) {
    fillMaxHeight().widthIn(max = DeskCompactWidth).fillMaxWidth()
} else {
    fillMaxSize()
}

/**
 * Desktop means diagMobileUi() is false and the platform string is neither "android" nor "ios".
 */
internal fun isDesktopUi(): Boolean = !diagMobileUi() &&
    appPlatform() !in listOf("android", "ios")

/**
 * Only desktop gets ThousandsTransformation; other platforms show text untransformed.
 */
fun thousandsSpacing(): VisualTransformation = if (!isDesktopUi()) VisualTransformation.None else ThousandsTransformation

/**
 * Handles only KeyDown of Enter or NumPadEnter, calling action and consuming the event; key-ups
 * and other keys return false and pass on. As an onKeyEvent handler it runs after focused children
 * have declined the key.
 */
fun Modifier.submitOnEnter(action: () -> Unit): Modifier {
    if (!isDesktopUi()) {
        return this
    }
    return onKeyEvent {
        if (it.type == KeyEventType.KeyDown &&
            (it.key == Key.Enter || it.key == Key.NumPadEnter)
        ) {
            action()
            true
        } else {
            false
        }
    }
}

/**
 * A disabled element on desktop still gets a ring and becomes focusable, so keyboard traversal can
 * reach it. The ring's onFocusChanged sits outside focusable() and so observes its state.
 */
@Composable
fun Modifier.deskFocusWhenDisabled(
    enabled: Boolean,
    shape: Shape,
): Modifier = if (!isDesktopUi() || enabled) {
    this
} else {
    deskFocusRing(shape).focusable()
}

/**
 * With the default empty callback this just swallows taps on whatever it covers.
 */
fun Modifier.tapScrim(onTap: () -> Unit = {}): Modifier = pointerInput(Unit) {
    detectTapGestures(onTap = { onTap() })
}

/**
 * Keyed on field, so a new requester restarts the detector. runCatching absorbs the exception
 * requestFocus throws when the requester is not attached to a node.
 */
@Composable
fun Modifier.focusFieldOnClick(field: FocusRequester): Modifier = pointerInput(field) {
    detectTapGestures(onTap = { runCatching { field.requestFocus() } })
}

/**
 * Converts the radius to pixels with the current density, for example 12.dp at density 2 gives
 * 24f, and attaches it through DeskRingRadiusElement.
 */
@Composable
fun Modifier.deskRingRadius(radius: Dp): Modifier {
    if (!isDesktopUi()) {
        return this
    }
    val px = with(LocalDensity.current) { radius.toPx() }
    return then(DeskRingRadiusElement(px))
}

/**
 * The focused flag is remembered per call site. hasFocus is also true when a descendant holds
 * focus, so a ring on a container lights up for its focused child.
 */
@Composable
fun Modifier.deskFocusRing(shape: Shape): Modifier {
    if (!isDesktopUi()) {
        return this
    }
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.hasFocus }
        .then(
            if (focused) {
                Modifier.border(1.5.dp, AppTheme.colors.accent, shape)
            } else {
                Modifier
            },
        )
}

/**
 * On desktop this removes the element from focus traversal and focus requests.
 */
fun Modifier.deskSkipFocus(): Modifier = if (!isDesktopUi()) {
    this
} else {
    focusProperties { canFocus = false }
}

/**
 * Each call site remembers one FocusRequester and one DeskFocusFirst entry.
 */
@Composable
fun Modifier.deskFocusSurface(autoFocus: Boolean = false, trap: Boolean = false): Modifier {
    if (!isDesktopUi()) {
        return this
    }
    val fr = remember { FocusRequester() }
    val imm = LocalInputModeManager.current
    // The entry's action first asks for keyboard input mode, then focuses the surface. Each step
    // is wrapped separately so a failure in the first does not skip the second.
    val entry = remember {
        DeskFocusFirst.Entry {
            runCatching { imm.requestInputMode(InputMode.Keyboard) }
            runCatching { fr.requestFocus() }
        }
    }

    // Registered once when the surface enters composition and unregistered when it leaves, so the
    // entry never outlives the surface.
    DisposableEffect(Unit) {
        DeskFocusFirst.register(entry)
        onDispose { DeskFocusFirst.unregister(entry) }
    }

    if (autoFocus) {
        // Runs the entry's action 180 ms after the surface first composes.
        LaunchedEffect(Unit) {
            delay(180)
            entry.action()
        }
    }

    // entry.hasFocus tracks whether focus is anywhere inside the group, because onFocusChanged
    // sits outside focusGroup.
    return this
        .onFocusChanged { entry.hasFocus = it.hasFocus }
        .focusRequester(fr)
        .then(
            if (trap) {
                // Keep focus inside the surface when leaving it.
                Modifier.focusProperties { exit = { fr } }
            } else {
                Modifier
            },
        )
        .focusGroup()
}

/**
 * The clock and minTime props are the source of truth; tfv holds only the text being shown or
 * edited.
 */
@Composable
fun DeskClockInput(
    clock: LocalTime,
    onClock: (LocalTime) -> Unit,
    modifier: Modifier = Modifier,
    minTime: LocalTime? = null,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(12.dp)

    // Formats 9:05 as "09:05", the resting display.
    fun hourMinuteText(t: LocalTime): String =
        "${t.hour.toString().padStart(2, '0')}:${
            t.minute.toString().padStart(2, '0')
        }"

    // Formats 9:05 as "0905", the editable digits-only form.
    fun digitsText(t: LocalTime): String =
        "${t.hour.toString().padStart(2, '0')}${
            t.minute.toString().padStart(2, '0')
        }"

    // Restores the last clock prop, discarding whatever was typed.
    fun revert(tfv: androidx.compose.runtime.MutableState<TextFieldValue>) {
        tfv.value = TextFieldValue(hourMinuteText(clock))
    }

    // The digits arrive already capped at four by onValueChange, so the else branch always sees
    // exactly four. It returns false without calling onClock when there is nothing to parse or the
    // values are out of range.
    fun commit(
        digits: String,
        tfv: androidx.compose.runtime.MutableState<TextFieldValue>,
    ): Boolean {
        if (digits.isEmpty()) {
            return false
        }
        // 1-2 digits: hours only; 3 digits: H + MM; otherwise HH + MM.
        val (h, m) = when (digits.length) {
            1, 2 -> digits.toInt() to 0

            3 -> digits.take(1).toInt() to digits.drop(1).toInt()

            else -> digits.take(2).toInt() to digits.drop(2).toInt()
        }
        // For example, "2400" gives hour 24 and "975" gives 9:75, so both are rejected and the
        // caller reverts.
        if (h !in 0..23 || m !in 0..59) {
            return false
        }
        var t = LocalTime(h, m)
        // Times earlier than minTime are raised to it, for example 07:30 with minTime 08:00
        // becomes 08:00.
        if (minTime != null && t < minTime) {
            t = minTime
        }
        onClock(t)
        tfv.value = TextFieldValue(hourMinuteText(t))
        return true
    }

    // Steps from the clock prop, not from the typed text, so uncommitted digits are dropped.
    fun shift(
        tfv: androidx.compose.runtime.MutableState<TextFieldValue>,
        minutes: Int,
    ) {
        // Wrap around midnight.
        val total = ((clock.hour * 60 + clock.minute + minutes) % 1440).let {
            // Kotlin's % keeps the sign of the dividend. For example, 00:02 minus 5 gives -3,
            // which becomes 1437, or 23:57; 23:58 plus 5 gives 1443 % 1440 = 3, or 00:03.
            if (it < 0) it + 1440 else it
        }
        var t = LocalTime(total / 60, total % 60)
        // The clamp applies after wrapping, so stepping past midnight with minTime 08:00 lands on
        // 08:00.
        if (minTime != null && t < minTime) {
            t = minTime
        }
        onClock(t)
        // All four digits stay selected so the next keystroke replaces them.
        tfv.value = TextFieldValue(digitsText(t), selection = TextRange(0, 4))
    }
    val tfv = remember { mutableStateOf(TextFieldValue(hourMinuteText(clock))) }
    val editing = remember { mutableStateOf(false) }

    // External clock changes reach the text only while the field is unfocused, so typing is never
    // overwritten mid-edit.
    LaunchedEffect(clock) {
        if (!editing.value) {
            tfv.value = TextFieldValue(hourMinuteText(clock))
        }
    }
    // Lets a tap anywhere on the row, padding included, focus the text field.
    val timeFieldFr = remember { FocusRequester() }
    Row(
        modifier = modifier
            .width(120.dp)
            .height(42.dp)
            .clip(shape)
            .background(colors.surface2)
            .border(1.dp, colors.hairline1, shape)
            .deskFocusRing(shape)
            .focusFieldOnClick(timeFieldFr)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Non-digits are stripped and at most four are kept, so typing ":" into "09" leaves "09".
        // The selection is clamped into the shorter text.
        BasicTextField(
            value = tfv.value,
            onValueChange = { v ->
                val digits = v.text.filter { it.isDigit() }.take(4)
                val sel = v.selection
                tfv.value = TextFieldValue(
                    digits,
                    selection = TextRange(
                        sel.start.coerceIn(0, digits.length),
                        sel.end.coerceIn(0, digits.length),
                    ),
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(timeFieldFr)
                .onFocusChanged { st ->
                    editing.value = st.isFocused
                    // Gaining focus swaps "09:05" for "0905", fully selected. Losing focus
                    // commits, or reverts when the digits do not parse.
                    if (st.isFocused) {
                        tfv.value = TextFieldValue(
                            digitsText(clock),
                            selection = TextRange(0, 4),
                        )
                    } else if (!commit(tfv.value.text.filter { it.isDigit() }, tfv)) {
                        revert(tfv)
                    }
                }.onPreviewKeyEvent {
                    if (it.type != KeyEventType.KeyDown) {
                        return@onPreviewKeyEvent false
                    }
                    when (it.key) {
                        Key.DirectionUp -> {
                            // Shift steps one minute; otherwise the step is five.
                            shift(tfv, if (it.isShiftPressed) 1 else 5)
                            true
                        }

                        Key.DirectionDown -> {
                            shift(tfv, if (it.isShiftPressed) -1 else -5)
                            true
                        }

                        // Commits but returns false, so Tab still moves focus and Enter still
                        // reaches outer handlers such as submitOnEnter. The blur that follows
                        // commits again on the formatted digits, which parse to the same time.
                        Key.Enter, Key.NumPadEnter, Key.Tab -> {
                            if (!commit(tfv.value.text.filter { it.isDigit() }, tfv)) {
                                revert(tfv)
                            }
                            false
                        }

                        else -> false
                    }
                },
            textStyle = AppTheme.type.mono.copy(
                color = colors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            singleLine = true,
            cursorBrush = SolidColor(colors.text),
        )
    }
}

/**
 * On desktop, Enter and plus keys call onInc, while minus, Delete and Backspace call onDec; each
 * is consumed. onKeyEvent sits before focusable() so it receives keys while this element is
 * focused.
 */
@Composable
fun Modifier.deskListItemKeys(
    shape: Shape,
    onInc: () -> Unit,
    onDec: () -> Unit,
): Modifier {
    if (!isDesktopUi()) {
        return this
    }
    return deskFocusRing(shape)
        .onKeyEvent {
            if (it.type != KeyEventType.KeyDown) {
                return@onKeyEvent false
            }
            when (it.key) {
                Key.Enter, Key.NumPadEnter, Key.Plus, Key.NumPadAdd -> {
                    onInc()
                    true
                }
                Key.Minus, Key.NumPadSubtract, Key.Delete, Key.Backspace -> {
                    onDec()
                    true
                }
                else -> false
            }
        }.focusable()
}
