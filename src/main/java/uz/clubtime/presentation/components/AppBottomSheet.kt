@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens

/** Sheet anchored to the bottom; on desktop UI it is shown as a centered panel. */
@Composable
fun AppBottomSheet(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    showClose: Boolean = true,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // On desktop UI the modal sheet is never created; the centered panel gets all the same
    // arguments except modifier.
    if (isDesktopUi()) {
        DeskCenterSheet(title, onDismiss, showClose, footer, content)
        return
    }
    // Skipping the partial state makes the sheet open fully expanded and lets a drag down close it
    // in one step.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    AppBackHandler(true, onDismiss)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        containerColor = AppTheme.colors.surface,
        modifier = modifier
    ) {
        // With a footer, the title and footer are kept outside the scroll area so they stay in
        // place; without one, the whole sheet scrolls as a single column.
        if (footer != null) {
            // Fixed-structure sheet: title row on top, footer at the bottom,
            // both clear of the system bar and keyboard. Only the body scrolls
            // and takes its natural height within the remaining space.
            Column(
                Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(bottom = 20.dp)
            ) {
                if (title.isNotEmpty()) {
                    SheetTitleRow(
                        title, showClose, onDismiss,
                        Modifier.padding(horizontal = Dimens.screenHPadding)
                    )
                }
                // Taking weight with fill = false makes the body take only its natural height, and
                // it scrolls once that height exceeds what the title and footer leave.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Dimens.screenHPadding)
                ) { content() }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Dimens.screenHPadding)
                        .padding(top = Dimens.gapM)
                ) { footer() }
            }
        } else {
            // The padding order puts the keyboard and navigation bar insets outside the scroll
            // area, so the last item can still scroll above them.
            Column(
                Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Dimens.screenHPadding)
                    .padding(bottom = 20.dp)
            ) {
                // An empty title leaves out the whole row, close button included, even when
                // showClose is true.
                if (title.isNotEmpty()) SheetTitleRow(title, showClose, onDismiss)
                // Focus surface for the sheet body.
                Column(Modifier.deskFocusSurface(true, true)) { content() }
            }
        }
    }
}

@Composable
private fun SheetTitleRow(
    title: String,
    showClose: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) = Row(
    modifier.fillMaxWidth().padding(bottom = Dimens.gapL),
    verticalAlignment = Alignment.CenterVertically
) {
    // The title takes the remaining width, so the close button keeps its place.
    Text(
        title,
        style = AppTheme.type.cardTitle,
        color = AppTheme.colors.text,
        modifier = Modifier.weight(1f)
    )
    // With showClose false, the sheet can still be dismissed through onDismiss by the host's
    // gestures.
    if (showClose) {
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(AppTheme.colors.surface2)
                // Close button is chrome: skipped by keyboard focus.
                .deskSkipFocus()
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Close,
                contentDescription = null,
                tint = AppTheme.colors.text2,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}

/** Whether a desk sheet is hosted inside another surface; when true, its scrim is transparent. */
val LocalDeskSheetHosted = androidx.compose.runtime.compositionLocalOf { false }

/**
 * Desktop variant: a centered panel over a dimmed scrim. Back/Esc and tapping
 * outside the panel dismiss it.
 */
@Composable
private fun DeskCenterSheet(
    title: String,
    onDismiss: () -> Unit,
    showClose: Boolean,
    footer: (@Composable () -> Unit)?,
    content: @Composable () -> Unit
) {
    // Markaz sheet ham back/Esc/scrim bilan yopiladi — umumiy tegishli.
    AppBackHandler(true, onDismiss)

    // Clear focus when the sheet opens.
    val fm = androidx.compose.ui.platform.LocalFocusManager.current
    // Keyed on Unit, so focus is cleared once when the sheet opens, not on every recomposition.
    // Forced so that a field that would keep its focus still loses it.
    androidx.compose.runtime.LaunchedEffect(Unit) { fm.clearFocus(force = true) }

    // Count this sheet as an open full-screen overlay while it is shown.
    val fullScreenOverlays = LocalFullScreenOverlayCount.current
    // Keyed on the counter holder, so if the provided counter changes the increment moves with it
    // and each open sheet adds exactly one while composed. A null holder means no one is counting
    // and the sheet just skips it.
    androidx.compose.runtime.DisposableEffect(fullScreenOverlays) {
        fullScreenOverlays?.let { it.value += 1 }
        // The decrement mirrors the increment, so closing or leaving composition always restores
        // the previous count.
        onDispose { fullScreenOverlays?.let { it.value -= 1 } }
    }

    // A hosted sheet still draws the full-size box and catches outside taps; only its dim color is
    // dropped.
    val inTabsheet = LocalDeskSheetHosted.current
    Box(
        Modifier
            .fillMaxSize()
            // A hosted sheet keeps the backdrop transparent; tapping outside
            // still dismisses it.
            .background(
                if (inTabsheet) {
                    androidx.compose.ui.graphics.Color.Transparent
                } else {
                    // On any other sheet the backdrop is black at 62% opacity.
                    androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.62f)
                }
            )
            .tapScrim(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The width is capped at DeskCompactWidth and the 28 dp and 34 dp margins keep the panel
        // away from the window edges, so the backdrop stays reachable for tapping outside.
        Column(
            Modifier
                .padding(horizontal = 28.dp, vertical = 34.dp)
                .widthIn(max = DeskCompactWidth)
                .shadow(
                    elevation = 30.dp,
                    shape = RoundedCornerShape(18.dp),
                    ambientColor = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.55f),
                    spotColor = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.75f)
                )
                .clip(RoundedCornerShape(18.dp))
                .background(AppTheme.colors.surface)
                .border(1.dp, AppTheme.colors.hairline2, RoundedCornerShape(18.dp))
                .tapScrim()
                .then(
                    // Footer'siz content-sized sheet scroll qiladi; footerli fixed-structure
                    // sheet o'zining body'sini scroll qiladi (quyida).
                    if (footer == null) Modifier.verticalScroll(rememberScrollState()) else Modifier
                )
                .padding(horizontal = Dimens.screenHPadding)
                .padding(top = 16.dp, bottom = 18.dp)
        ) {
            if (title.isNotEmpty()) SheetTitleRow(title, showClose, onDismiss)
            // Only the footer variant bounds the body with weight(fill = false): the body shrinks
            // to fit and scrolls, so the title and footer stay visible. The footerless panel
            // scrolls as a whole instead, and never both, since nesting two vertical scrolls in
            // one column is not allowed.
            val bodyScroll =
                if (footer != null) Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()) else Modifier
            Column(Modifier.deskFocusSurface(true, true).then(bodyScroll)) { content() }
            if (footer != null) {
                Box(
                    Modifier.fillMaxWidth().padding(top = Dimens.gapM)
                ) { footer() }
            }
        }
    }
}
