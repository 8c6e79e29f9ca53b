/*
 * Shows the sync status page and the list of operations the server rejected, and both screens read
 * the same SyncViewModel state flow through collectAsStateWithLifecycle. SyncScreen maps each
 * queued operation type to a section with sectionOf and counts them. It shows the status, the live
 * progress and those counts, starts a sync through the callback from rememberSyncNow, and leaves
 * navigation to the onOpenRejected callback. RejectedOpsScreen builds one card per rejected entry
 * using labelOf, rejectReasonText and fmtStamp, and sends retry or discard events back to the view
 * model. Once state.rejected has had items and then becomes empty, the screen calls onBack itself.
 * Timestamps are epoch milliseconds shown as day-month hour:minute in the device time zone.
 */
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.Strings
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
        // The when runs over the enum, so it must cover all three values to compile as an
        // expression. For a type not matched above, the label is only a section title: an unknown
        // "FOO" falls to sectionOf's else and shows the stations title.
        SyncSection.BAR -> s.syncSecBar
        SyncSection.REPORTS -> s.syncSecReports
        SyncSection.STATIONS -> s.syncSecStations
    }
}

/** Section a queued operation type is counted under; anything unlisted falls under stations. */
private fun sectionOf(type: String): SyncSection = when (type) {
    "ADD_BAR", "UPDATE_PRODUCT", "CREATE_PRODUCT",
    "RESTOCK", "DELETE_PRODUCT" -> SyncSection.BAR
    "STOP_SESSION", "UPSERT_SHIFT", "CREATE_SESSION_LOG", "CREATE_SALE" -> SyncSection.REPORTS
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
    // Strings and colours come from composition locals, so this screen recomposes with the current
    // language and theme.
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // Collection pauses while the lifecycle is below STARTED, so state can be stale until the
    // screen is visible again. Every emission recomposes the screen.
    val state by vm.state.collectAsStateWithLifecycle()
    // The flags read further down (syncing, online, lastSyncAt) all come from st, not from state.
    // Progress, ops and rejected come from state.
    val st = rememberSyncUiState(vm)
    val syncNow = rememberSyncNow(vm)

    val ops = state.ops
    val rejected = state.rejected
    val progress = state.progress
    // Counts are rebuilt only when ops changes, not on every recomposition. For example, ops with
    // types ADD_BAR, RESTOCK, STOP_SESSION and START_SESSION give BAR=2, REPORTS=1 and STATIONS=1.
    // A section with no operations has no key at all, which is why the rows below read it with ?:
    // 0.
    val counts = remember(ops) {
        val m = mutableMapOf<SyncSection, Int>()
        ops.forEach { op -> val sec = sectionOf(op.type); m[sec] = (m[sec] ?: 0) + 1 }
        m
    }

    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FullScreenHeader(s.syncTitle, onDismiss)

        // weight(1f) lets only this middle column scroll, so the header above and the sync button
        // below stay fixed. Padding is applied after verticalScroll, so it scrolls along with the
        // content.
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
            // Destructuring needs syncStatusLook to return something with three components. One
            // accent colour then drives the hero background, border, badge, spinner and icon, at
            // the different tint levels passed to tint.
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
                    // During a sync the spinner replaces heroIcon, so the icon from syncStatusLook
                    // is visible only when idle.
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
                // A lastSyncAt of zero or less counts as "never", so fmtStamp receives only
                // positive epoch milliseconds from this line.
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
                    // When progress is null, done and total both fall back to 0. That selects the
                    // generic "syncing" text and the indeterminate bar below.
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
                        // The "sent done of total" text needs a known positive total. For example,
                        // done=3 and total=12 is passed to syncSent, and a total of 0 shows the
                        // plain syncing label.
                        Text(
                            text = if (total > 0) s.syncSent(done, total) else s.syncing,
                            color = colors.text,
                            style = AppTheme.type.bodyStrong,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    if (total > 0) {
                        // The division runs only inside total > 0, so it never divides by zero.
                        // For example, done=3 and total=12 gives 0.25. Remembering on done and
                        // total creates a new lambda only when one of the counts changes.
                        val progressValue = remember(done, total) { { done.toFloat() / total } }
                        LinearProgressIndicator(
                            progress = progressValue,
                            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                            color = colors.accent,
                            trackColor = colors.accent.tint(16),
                        )
                    } else {
                        // Without a progress argument the bar animates indefinitely, which covers
                        // the time before the server or queue reports a total.
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                            color = colors.accent,
                            trackColor = colors.accent.tint(16),
                        )
                    }
                    // The warning row appears only inside the AnimatedVisibility, so it disappears
                    // together with the progress panel once st.syncing turns false.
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
                // All three rows always render, in a fixed order, whatever is queued. A section
                // missing from counts gets 0 and therefore shows the done mark rather than
                // disappearing.
                SectionRow(Icons.Filled.ViewModule, colors.active, s.syncSecStations, counts[SyncSection.STATIONS] ?: 0)
                SectionDivider()
                SectionRow(Icons.Filled.LocalBar, colors.approaching, s.syncSecBar, counts[SyncSection.BAR] ?: 0)
                SectionDivider()
                SectionRow(Icons.Filled.QueryStats, colors.accent, s.syncSecReports, counts[SyncSection.REPORTS] ?: 0)
            }
        }

        // canSync drives both the click enablement and the colours below. Offline or mid-sync, the
        // button looks muted and taps are ignored.
        val canSync = st.online && !st.syncing

        // Sticky bottom sync button; disabled while offline or already syncing.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimens.screenHPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With clickable(enabled = false), taps are not delivered, so syncNow cannot start a
            // second sync while one is running. The background switches to surface2 in the same
            // state.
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
                    // While syncing, a muted spinner takes the icon's place. The label stays
                    // syncNowBtn in both states.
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
                // The whole row is one click target that calls onOpenRejected. It opens no screen
                // itself, so the caller decides where it leads.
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
                        // The badge shows the full size of the rejected list as a plain number,
                        // with no cap.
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

// Section row: tinted icon badge, title, and either a "done" mark or the pending count.
@Composable
private fun SectionRow(icon: ImageVector, accent: Color, title: String, pending: Int) {
    // done is true only when pending is exactly 0. Any other value, including a negative one,
    // shows the number badge instead of the "all done" mark.
    val s = LocalStrings.current
    val c = AppTheme.colors
    val done = pending == 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 13.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon sits on a rounded square filled with a light tint of the row's accent. Each
        // section keeps its own colour (active, approaching, accent), as passed in by SyncScreen.
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(accent.tint(14)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(19.dp),
            )
        }
        Text(
            title,
            style = AppTheme.type.bodyStrong,
            color = c.text,
            modifier = Modifier.weight(1f),
        )
        // Zero pending shows the check mark with the syncAllDone text in the free colour.
        // Otherwise the count badge shows in the approaching colour.
        if (done) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = c.free,
                    modifier = Modifier.size(17.dp),
                )
                Text(
                    s.syncAllDone,
                    style = AppTheme.type.caption,
                    color = c.free,
                )
            }
        } else {
            // A 99.dp corner radius is larger than half this small badge's height, and Compose
            // limits rounded corners to half the size, so the ends come out fully round.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(c.approaching.tint(18))
                    .padding(horizontal = 11.dp, vertical = 4.dp),
            ) {
                // The count uses the mono style at 13.sp so digits keep equal width, and the badge
                // width changes only with the number of digits.
                Text(
                    pending.toString(),
                    style = AppTheme.type.mono.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    color = c.approaching,
                )
            }
        }
    }
}

/**
 * Draws a 1.dp hairline between section rows. The line is inset 62.dp from the start, so it does
 * not run under the left part of the rows.
 */
@Composable
private fun SectionDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 62.dp)
            .height(1.dp)
            .background(AppTheme.colors.hairline1),
    )
}

// dd-MM HH:mm в системной временной зоне
private fun fmtStamp(ms: Long): String {
    // The epoch milliseconds are converted with the zone read from the system on every call. The
    // same stamp can therefore print differently after the device time zone changes.
    val dt = Instant.fromEpochMilliseconds(ms)
        .toLocalDateTime(TimeZone.currentSystemDefault())
    // Each field goes through formatPart, so 7 becomes "07" and 12 stays "12". No year or seconds
    // are shown.
    return "${formatPart(dt.dayOfMonth)}-${formatPart(dt.monthNumber)} ${formatPart(dt.hour)}:${formatPart(dt.minute)}"
}

/** Локализованный текст причины отклонения. */
private fun rejectReasonText(reason: String, s: Strings): String = when (reason) {
    "too_old" -> s.errTooOld(30)
    "in_future", "bad_range" -> s.errTimeRange
    "overlap" -> s.errOverlapBusy
    "session_mismatch" -> s.errSessionMismatch
    "void_closed" -> s.errVoidLate
    "void_has_bar" -> s.errVoidHasBar
    "void_edited" -> s.errVoidEdited
    "void_late" -> s.errVoidLate
    else -> reason
}

/**
 * A 34.dp square touch target with an 18.dp icon and no content description. The rejected cards
 * use it for the per-item retry and discard actions.
 */
@Composable
private fun RowAction(icon: ImageVector, tintColor: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = tintColor, modifier = Modifier.size(18.dp))
    }
}

/**
 * Lists each rejected operation with its label, localized reason, optional HTTP code and rejection
 * time. Every card has retry and discard buttons, and a fixed footer offers retry-all and
 * discard-all. All actions are sent to the view model as SyncEvent values, and the list redraws
 * from whatever state.rejected emits next.
 */
@Composable
fun RejectedOpsScreen(onBack: () -> Unit, vm: SyncViewModel = koinViewModel()) {
    val colors = AppTheme.colors
    val s = LocalStrings.current
    val state by vm.state.collectAsStateWithLifecycle()
    val rejected = state.rejected
    // Auto-back when the list becomes empty. Skip on first composition if it's
    // already empty — otherwise the screen never appears.
    var hadItems by remember { mutableStateOf(false) }
    // The effect restarts whenever rejected changes. Opening with two items sets hadItems;
    // discarding both then yields an empty list and calls onBack. Opening with an already empty
    // list leaves hadItems false, so the screen stays. hadItems uses remember rather than
    // rememberSaveable, so it starts false again if the composition is recreated.
    LaunchedEffect(rejected) {
        if (rejected.isNotEmpty()) hadItems = true
        else if (hadItems) onBack()
    }

    // The same header-plus-scrolling-body-plus-footer layout as SyncScreen. Here the header back
    // button calls onBack directly.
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
            // The hint appears above the cards even when the list is empty, for example while the
            // auto-back effect has not yet fired.
            Text(s.syncRejectedHint, color = colors.text2, style = AppTheme.type.caption)

            // Cards are emitted in list order without keys, so removing an item recomposes the
            // cards after it by position.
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
                        // labelOf gives either a section title or a "section · action" pair, so
                        // different operation types can share the same label text.
                        Text(
                            labelOf(r.type, s),
                            modifier = Modifier.weight(1f),
                            color = colors.text,
                            style = AppTheme.type.bodyStrong,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        // Retry and discard act on a single entry through r.id. What happens to
                        // the entry afterwards is decided by the view model's handling of the
                        // event.
                        RowAction(Icons.Filled.Refresh, tintColor = colors.accent) {
                            vm.onEvent(SyncEvent.RetryRejected(r.id))
                        }
                        RowAction(Icons.Filled.Close, tintColor = colors.text2) {
                            vm.onEvent(SyncEvent.DiscardRejected(r.id))
                        }
                    }
                    // Known reason codes map to localized messages, and a code that is not
                    // recognised is shown as the raw reason string.
                    Text(
                        rejectReasonText(r.reason, s),
                        color = colors.over,
                        style = AppTheme.type.caption,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    // An HTTP code, when present, is prefixed to the time. For example, 409 gives
                    // "409 · " followed by the formatted stamp, and a null code gives only the
                    // stamp.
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
            // A hairline separates the fixed footer from the scrolling list above it.
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.hairline1))
            // Retry-all sends one event for the whole list, not one per item.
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
            // Discard-all is sent straight away, with no confirmation step on this screen.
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

// Zero-padded 2-digit formatting for time fragments.
private fun formatPart(n: Int): String = n.toString().padStart(2, '0')

/** Секции экрана синхронизации. */
private enum class SyncSection { STATIONS, BAR, REPORTS }
