/*
 * Renders a modal dialog with an optional icon, a centered title and message, an optional custom
 * body in a scrollable middle section, and a column of full-width action buttons pinned below it.
 * AppDialog counts itself in DeskDialogLayers.open while it is composed, picks one action to
 * receive initial focus on desktop, and passes preview key events to DialogTabKeyHandler and Enter
 * to submitOnEnter. Both the buttons and the Enter path skip actions marked loading, and they call
 * onDismiss after the action only when dismissOnAction is true. DialogButton maps each action
 * style to colors and shows a spinner in place of the label while loading.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens

/**
 * Modal alert dialog: optional [icon] tile (or custom [iconContent]) and centered
 * title/message above full-width action buttons.
 *
 * Pass [dismissOnAction]=false when the dialog stays open while the action runs
 * (loading spinner) and closes itself after success/failure.
 */
@Composable
fun AppDialog(
    title: String,
    message: String,
    actions: List<DialogAction>,
    onDismiss: () -> Unit,
    icon: ImageVector? = null,
    iconContent: (@Composable () -> Unit)? = null,
    accent: Color = AppTheme.colors.accent,
    dismissOnAction: Boolean = true,
    large: Boolean = false,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The height cap converts 86% of the window height from pixels to dp and clamps it: a 1000 px
    // window at density 2 gives 860 px, or 430 dp, which is kept; a 2000 px window at density 1
    // gives 1720 dp, which is clamped to 760 dp.
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(24.dp)
    // Cap the dialog height so a tall body or the keyboard can never push it
    // off-screen: the middle content scrolls instead.
    // The action buttons stay pinned at the bottom.
    val maxDialogHeight = (LocalWindowInfo.current.containerSize.height * 0.86f)
        .let { with(LocalDensity.current) { it.toDp() } }
        .coerceIn(360.dp, 760.dp)

    // Keyed on Unit, this increments once when the dialog enters composition and decrements when
    // it leaves, so recomposing with new arguments never changes the count twice.
    DisposableEffect(Unit) {
        DeskDialogLayers.open++
        onDispose { DeskDialogLayers.open-- }
    }

    // The focus and input-mode managers are read inside the Dialog lambda, so they belong to the
    // dialog's own window rather than to the screen behind it.
    Dialog(onDismissRequest = onDismiss) {
        val dialogFocus = LocalFocusManager.current
        val dialogInputModes = LocalInputModeManager.current

        // The button to autofocus when the dialog opens (desktop only). Prefer the
        // confirming action so Enter runs it; for a destructive modal fall back to
        // the danger action, otherwise to the first button.
        val primaryIdx = actions.indexOfFirst { it.style == DialogActionStyle.PRIMARY }
            .takeIf { it >= 0 }
            ?: actions.indexOfFirst { it.style == DialogActionStyle.DANGER }
                .takeIf { it >= 0 }
            ?: if (actions.isNotEmpty()) 0 else null
        // Example for primaryIdx: actions styled [SECONDARY, DANGER] have no PRIMARY, so DANGER at
        // index 1 is chosen; [SECONDARY, SECONDARY] gives 0; an empty list gives null, and then no
        // requester is attached and no focus is requested. The requester is remembered without
        // keys, so the button and focusProperties keep sharing the same instance across
        // recompositions.
        val primaryFocus = remember { FocusRequester() }
        // This runs once when it enters composition; if primaryIdx later becomes null, the effect
        // leaves composition.
        if (primaryIdx != null && isDesktopUi()) LaunchedEffect(Unit) {
            requestDialogFocus(dialogInputModes, primaryFocus)
        }

        // Because heightIn comes after padding(22.dp), the cap applies to the area inside the
        // padding, so the whole card can be up to 44 dp taller than maxDialogHeight.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.surface)
                .onPreviewKeyEvent(DialogTabKeyHandler(dialogFocus, dialogInputModes))
                .submitOnEnter {
                    // Enter uses only the first PRIMARY action and not the fallback behind
                    // primaryIdx, so with only DANGER and SECONDARY buttons this path does
                    // nothing.
                    actions.firstOrNull { it.style == DialogActionStyle.PRIMARY }?.let {
                        // A loading action is not re-run, so repeated Enter presses while it is in
                        // progress have no effect.
                        if (!it.loading) {
                            it.onClick()
                            // With dismissOnAction true, onDismiss runs right after onClick
                            // returns, before any work the action started has finished.
                            if (dismissOnAction) onDismiss()
                        }
                    }
                }
                .border(1.dp, colors.hairline1, shape)
                .padding(22.dp)
                .then(
                    // Focus leaving the dialog is sent back to the primary button.
                    if (primaryIdx != null && isDesktopUi()) Modifier.focusProperties {
                        // Any attempt to move focus out of the dialog is redirected to the
                        // remembered primary button's requester.
                        exit = { primaryFocus }
                    } else Modifier
                )
                .heightIn(max = maxDialogHeight)
                .imePadding(),
            // Center the text block as a whole (it only wraps when needed); buttons
            // stay full-width and visually strong directly below.
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.gapM),
        ) {
            // Scrollable middle so long bodies never overflow the dialog height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Dimens.gapM),
            ) {
                // icon takes precedence: when both are given, iconContent is never shown.
                if (icon != null) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(accent.copy(alpha = 0.14f))
                            .border(1.dp, accent.copy(alpha = 0.30f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = accent)
                    }
                } else if (iconContent != null) {
                    iconContent()
                }
                Text(
                    text = title,
                    color = colors.text,
                    textAlign = TextAlign.Center,
                    style = if (large) AppTheme.type.cardTitle.copy(fontSize = 19.sp)
                    else AppTheme.type.cardTitle,
                )
                // A blank or whitespace-only message adds no row, and so no extra gapM spacing
                // either.
                if (message.isNotBlank()) {
                    Text(
                        text = message,
                        color = colors.text2,
                        textAlign = TextAlign.Center,
                        style = if (large) AppTheme.type.body.copy(fontSize = 16.sp, lineHeight = 23.sp)
                        else AppTheme.type.body,
                    )
                }
                // Optional custom body in the middle; the `content` is a ColumnScope builder.
                content?.let {
                    // The custom body is start-aligned with tighter 6 dp spacing, unlike the
                    // centered title and message above it.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                        content = it,
                    )
                }
            }
            // Action buttons stay outside the scrolling area, pinned to the bottom
            // of the dialog.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the button whose index equals primaryIdx gets the requester, so at most one
                // button carries it.
                actions.forEachIndexed { idx, action ->
                    // The chosen primary button receives the initial focus.
                    DialogButton(action, accent,
                        modifier = if (idx == primaryIdx) Modifier.focusRequester(primaryFocus) else Modifier,
                    ) {
                        // A loading button stays clickable, but a click does nothing until loading
                        // is cleared.
                        if (!action.loading) {
                            action.onClick()
                            if (dismissOnAction) onDismiss()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one full-width action button, choosing its colors from the action's style and its content
 * from the loading state.
 */
@Composable
private fun DialogButton(
    action: DialogAction,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(14.dp)
    // These three vals are assigned once in each when branch; the compiler requires every
    // DialogActionStyle to be handled, so adding a style means adding a branch here.
    val bg: Color
    val fg: Color
    val border: Color?
    when (action.style) {
        // The primary button gets no border, and the layout below only adds a border modifier when
        // one is set.
        DialogActionStyle.PRIMARY -> { bg = accent; fg = Color.White; border = null }
        DialogActionStyle.DANGER -> {
            bg = colors.over.tint(10); fg = colors.over; border = colors.over.tint(30)
        }
        DialogActionStyle.SECONDARY -> { bg = colors.surface2; fg = colors.text; border = colors.hairline1 }
    }
    // fillMaxWidth and the 52 dp minimum height keep the button the same size when the spinner
    // replaces the label.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(shape)
            .background(bg)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (action.loading) {
            // The spinner takes the style's foreground color, so it stays visible on the accent,
            // danger or surface background.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = fg, strokeWidth = 2.dp)
        } else {
            // The optional icon and its 8 dp gap are added only when the action has one, placed to
            // the left of the label.
            action.icon?.let {
                Icon(it, contentDescription = null, modifier = Modifier.size(18.dp), tint = fg)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = action.label,
                color = fg,
                style = AppTheme.type.body.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}
