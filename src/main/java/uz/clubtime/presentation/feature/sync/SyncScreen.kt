package uz.clubtime.presentation.feature.sync

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.rememberSyncNow
import uz.clubtime.presentation.components.rememberSyncUiState
import uz.clubtime.presentation.components.syncStatusLook
import uz.clubtime.presentation.components.tint

/** How many rejected operations to preview. */
private const val REJECTED_PREVIEW = 3

/** Human label for a queued operation type, grouped under the section it lives in. */
private fun labelOf(type: String, s: uz.clubtime.core.i18n.Strings) = when (type) {
    "UPSERT_SHIFT" -> s.syncSecReports
    "CREATE_SESSION_LOG" -> s.syncSecReports
    "START_SESSION" -> "${s.syncSecStations} · ${s.actionStart}"
    "UPDATE_STATION" -> s.syncSecStations
    "CREATE_STATION" -> s.syncSecStations
    "ADD_BAR" -> "${s.syncSecBar} · ${s.actionBar}"
    "DELETE_STATION" -> s.syncSecStations
    "UPDATE_PRODUCT" -> s.syncSecBar
    "CREATE_PRODUCT" -> s.syncSecBar
    "STOP_SESSION" -> "${s.syncSecReports} · ${s.actionStop}"
    "CREATE_SALE" -> s.syncSecReports
    "RESTOCK" -> s.syncSecBar
    "DELETE_PRODUCT" -> s.syncSecBar
    else -> when (sectionOf(type)) {
        // Unlisted types fall back to their counting section's label, so the name shown matches
        // the section the operation is tallied under. The `when` covers every SyncSection value,
        // so it needs no else branch.
        SyncSection.BAR -> s.syncSecBar
        SyncSection.REPORTS -> s.syncSecReports
        SyncSection.STATIONS -> s.syncSecStations
    }
}

/** Section a queued operation type is counted under; anything unlisted falls under stations. */
private fun sectionOf(type: String): SyncSection = when (type) {
    "ADD_BAR", "UPDATE_PRODUCT", "CREATE_PRODUCT",
    "RESTOCK", "DELETE_PRODUCT" -> SyncSection.BAR
    "STOP_SESSION" -> SyncSection.REPORTS
    else -> SyncSection.STATIONS
}

/**
 * Full-screen sync page: hero status, live progress while syncing, pending operations
 * grouped by section (stations / bar / reports), a sync button, and a tappable card
 * for operations the server rejected.
 */
@Composable
fun SyncScreen(
    onDismiss: () -> Unit,
    onOpenRejected: () -> Unit = {},
    vm: SyncViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // Collection follows the lifecycle, so state updates stop arriving while the screen is below
    // the started state and resume afterwards.
    val state by vm.state.collectAsStateWithLifecycle()
    val st = rememberSyncUiState(vm)
    val syncNow = rememberSyncNow(vm)

    val ops = state.ops
    val rejected = state.rejected
    val progress = state.progress
    // Counts are recomputed only when the `ops` instance changes. For example, ops of types
    // ADD_BAR, RESTOCK, STOP_SESSION and START_SESSION give BAR=2, REPORTS=1 and STATIONS=1. A
    // section with no operations gets no key at all, which is why the rows below read it with `?:
    // 0`.
    val counts = remember(ops) {
        val m = mutableMapOf<SyncSection, Int>()
        // Each operation lands in exactly one section, so the three counts always add up to
        // `ops.size`.
        ops.forEach { op -> val sec = sectionOf(op.type); m[sec] = (m[sec] ?: 0) + 1 }
        m
    }

    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header's dismiss action is the screen's only exit, and it is passed straight to
        // `onDismiss`.
        FullScreenHeader(s.syncTitle, onDismiss)

        // `weight(1f)` gives the scrolling area only the height the header and bottom button leave
        // over, so the sync button stays pinned instead of scrolling away.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.screenHPadding, vertical = 6.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The destructuring order is icon, accent colour, text, and it must match the order
            // `syncStatusLook` returns them in.
            val (heroIcon, heroAccent, heroText) = syncStatusLook(st)

            // Hero status card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(heroAccent.tint(10))
                    .border(1.dp, heroAccent.tint(26), RoundedCornerShape(20.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(heroAccent.tint(18)),
                    contentAlignment = Alignment.Center,
                ) {
                    // While syncing, the spinner takes the icon's place in the same 56dp circle,
                    // so the hero card keeps its size.
                    if (st.syncing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(26.dp),
                            color = heroAccent,
                            strokeWidth = 3.dp,
                        )
                    } else {
                        Icon(
                            imageVector = heroIcon,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = heroAccent,
                        )
                    }
                }
                Text(
                    text = heroText,
                    color = colors.text,
                    style = AppTheme.type.cardTitle.copy(fontWeight = FontWeight.Bold),
                )
                // Last sync time, or "never" if there has been none yet.
                val lastText = if (st.lastSyncAt > 0) "${s.syncLast} · ${fmtStamp(st.lastSyncAt)}" else s.syncNever
                Text(
                    text = lastText,
                    color = colors.text2,
                    style = AppTheme.type.caption,
                )
            }

            // Live-progress panel while a sync is running, right under the hero: a determinate
            // bar once the count is known (otherwise an indeterminate bar), and a "don't close" cue.
            AnimatedVisibility(visible = st.syncing) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Dimens.cardRadius))
                        .background(colors.accent.tint(8))
                        .border(1.dp, colors.accent.tint(26), RoundedCornerShape(Dimens.cardRadius))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // With no progress reported yet, both values fall back to 0. A total of 0
                    // selects the indeterminate bar and the generic "syncing" text.
                    val done = progress?.done ?: 0
                    val total = progress?.total ?: 0
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Sync,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = colors.accent,
                        )
                        // The "sent X of Y" text is used only once a positive total is known,
                        // matching the bar choice below.
                        Text(
                            text = if (total > 0) s.syncSent(done, total) else s.syncing,
                            color = colors.text,
                            style = AppTheme.type.bodyStrong,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // This guard keeps the division below from ever running with a zero total. For
                    // example, done=3 and total=12 gives 0.25.
                    if (total > 0) {
                        // The progress lambda is remembered per (done, total) pair, so the same
                        // lambda instance is reused until either count changes.
                        val progressValue = remember(done, total) { { done.toFloat() / total } }
                        LinearProgressIndicator(
                            progress = progressValue,
                            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                            color = colors.accent,
                            trackColor = colors.accent.tint(16),
                        )
                    } else {
                        // Without a `progress` argument this indicator animates indefinitely,
                        // which covers the time before the total is known.
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                            color = colors.accent,
                            trackColor = colors.accent.tint(16),
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.WarningAmber,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = colors.approaching,
                        )
                        Text(
                            text = s.syncDontClose,
                            color = colors.approaching,
                            style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }

            // Pending operations grouped by section.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Dimens.cardRadius))
                    .background(colors.surface)
                    .border(1.dp, colors.hairline1, RoundedCornerShape(Dimens.cardRadius)),
            ) {
                // Row order is stations, bar, reports, with a divider only between rows, so there
                // are two dividers for three rows.
                SectionRow(Icons.Filled.ViewModule, colors.active, s.syncSecStations, counts[SyncSection.STATIONS] ?: 0)
                SectionDivider()
                SectionRow(Icons.Filled.LocalBar, colors.approaching, s.syncSecBar, counts[SyncSection.BAR] ?: 0)
                SectionDivider()
                SectionRow(Icons.Filled.QueryStats, colors.accent, s.syncSecReports, counts[SyncSection.REPORTS] ?: 0)
            }
        }

        // This single flag drives the click enablement, the background, and the icon and text
        // colours, so a disabled button never looks tappable.
        val canSync = st.online && !st.syncing

        // Sticky bottom sync button; disabled while offline or already syncing.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimens.screenHPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // `heightIn(min = 54.dp)` keeps a fixed tap target but lets the row grow if the label
            // wraps at large font scales.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp)
                    .clip(RoundedCornerShape(Dimens.cardRadius))
                    .background(if (canSync) colors.accent else colors.surface2)
                    .clickable(enabled = canSync, onClick = syncNow),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner appears only while a sync is running. Offline without a sync
                    // shows the muted sync icon instead.
                    if (st.syncing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = colors.muted,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.Sync,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (canSync) Color.White else colors.muted,
                        )
                    }
                    Text(
                        text = s.syncNowBtn,
                        color = if (canSync) Color.White else colors.muted,
                        style = AppTheme.type.bodyStrong,
                    )
                }
            }
            // Tappable card for rejected operations; shown only when something was rejected.
            if (rejected.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Dimens.cardRadius))
                        .background(colors.surface)
                        .border(1.dp, colors.over.tint(30), RoundedCornerShape(Dimens.cardRadius))
                        .clickable(onClick = onOpenRejected)
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.over.tint(16)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(21.dp),
                            tint = colors.over,
                        )
                    }
                    // `weight(1f)` lets the texts take the space left by the icon, badge and
                    // chevron, and the ellipsis keeps long translations from pushing those aside.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = s.syncRejectedList,
                            color = colors.text,
                            style = AppTheme.type.bodyStrong,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = s.syncRejectedHint,
                            color = colors.text2,
                            style = AppTheme.type.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(colors.over.tint(20))
                            .padding(horizontal = 9.dp, vertical = 3.dp),
                    ) {
                        // The badge shows the full number of rejected operations, not a preview
                        // count.
                        Text(
                            text = "${rejected.size}",
                            color = colors.over,
                            style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                        )
                    }
                    Icon(
                        imageVector = Icons.Filled.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colors.muted,
                    )
                }
            }
        }
    }
}
