package uz.clubtime.presentation.feature.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.presentation.components.FullScreenHeader

@Composable
fun RejectedOpsScreen(onBack: () -> Unit, vm: SyncViewModel = koinViewModel()) {
    val colors = AppTheme.colors
    val s = LocalStrings.current
    val state by vm.state.collectAsStateWithLifecycle()
    val rejected = state.rejected
    // Auto-back when the list becomes empty. Skip on first composition if it's
    // already empty — otherwise the screen never appears.
    var hadItems by remember { mutableStateOf(false) }
    // Keyed on the list, so the check reruns each time state.rejected changes. hadItems is only
    // set by a non-empty list, so an empty list on entry keeps the screen open instead of
    // returning at once.
    LaunchedEffect(rejected) {
        if (rejected.isNotEmpty()) hadItems = true
        else if (hadItems) onBack()
    }

    // The list Column takes weight(1f), so the footer keeps its height at the bottom and only the
    // list scrolls.
    Column(modifier = Modifier.fillMaxSize().background(colors.bg)) {
        FullScreenHeader(title = s.syncRejectedList, onBack = onBack)

        // Scrollable hint and list of rejected items.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.screenHPadding, vertical = 6.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(s.syncRejectedHint, color = colors.text2, style = AppTheme.type.caption)

            rejected.forEach { r ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Dimens.cardRadius))
                        .background(colors.surface)
                        .border(1.dp, colors.hairline1, RoundedCornerShape(Dimens.cardRadius))
                        .padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            labelOf(r.type, s),
                            modifier = Modifier.weight(1f),
                            color = colors.text,
                            style = AppTheme.type.bodyStrong,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        // Actions are keyed by r.id rather than list position, so they still
                        // target the right entry if the list changes before the event is handled.
                        RowAction(Icons.Filled.Refresh, tint = colors.accent) {
                            vm.onEvent(SyncEvent.RetryRejected(r.id))
                        }
                        RowAction(Icons.Filled.Close, tint = colors.text2) {
                            vm.onEvent(SyncEvent.DiscardRejected(r.id))
                        }
                    }
                    // Three lines at most, so one long reason can't stretch a card far past the
                    // others.
                    Text(
                        rejectReasonText(r.reason, s),
                        color = colors.over,
                        style = AppTheme.type.caption,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    // The code line is omitted when httpCode is null. With a code of 409 the line
                    // reads "409 · " followed by the formatted rejectedAt stamp.
                    val prefix = r.httpCode?.let { "$it · " } ?: ""
                    Text(
                        prefix + fmtStamp(r.rejectedAt),
                        color = colors.muted,
                        style = AppTheme.type.caption,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }

        // Footer — Retry-all / Discard-all stacked.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.bg)
                .padding(horizontal = Dimens.screenHPadding, vertical = 0.dp)
                .padding(bottom = 10.dp)
                .navigationBarsPadding(),
        ) {
            // A hairline at the top of the footer separates it from the scrolling list above.
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.hairline1))
            // Both footer buttons send one event for the whole list. When the list ends up empty,
            // the LaunchedEffect above leaves the screen.
            TextButton(
                onClick = { vm.onEvent(SyncEvent.RetryAllRejected) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    s.syncRetryAll,
                    color = colors.accent,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            TextButton(
                onClick = { vm.onEvent(SyncEvent.DiscardAllRejected) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    s.syncDiscardAll,
                    color = colors.text2,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
