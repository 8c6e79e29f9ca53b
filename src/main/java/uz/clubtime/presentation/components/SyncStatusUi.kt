/*
 * Turns the sync view model's state into two tappable Compose surfaces: a status card and a banner
 * for unsynced events. Each surface calls rememberSyncUiState, which collects the view model's
 * state flow and copies five of its fields into SyncUiState. syncStatusLook then picks an icon, an
 * accent colour and a title by a fixed priority. The card always draws, while the banner draws
 * nothing when no events are pending. rememberSyncNow returns a lambda that sends SyncNow to the
 * view model it is given, and fmtSyncStamp formats the card's last-sync time.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.presentation.feature.sync.SyncEvent
import uz.clubtime.presentation.feature.sync.SyncViewModel

/** Observes the shared [SyncViewModel] and projects it into the presentation-owned [SyncUiState]. */
@Composable
fun rememberSyncUiState(vm: SyncViewModel = koinViewModel()): SyncUiState {
    // Collection is lifecycle-aware, so a new value recomposes the caller and rebuilds the
    // SyncUiState below.
    val st by vm.state.collectAsStateWithLifecycle()
    // Arguments are positional, so their order must match SyncUiState's constructor; the view
    // model's rejectedCount becomes the field read elsewhere as rejected.
    return SyncUiState(st.pending, st.online, st.syncing, st.lastSyncAt, st.rejectedCount)
}

/** Maps a sync state to (icon, accent, human title) — offline > ongoing > pending > rejected > ok. */
@Composable
internal fun syncStatusLook(st: SyncUiState): Triple<ImageVector, Color, String> {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // The first matching branch wins. For example, a device that is offline with 3 pending events
    // shows CloudOff and the offline title, and its pending count is not shown here.
    return when {
        !st.online -> Triple(Icons.Filled.CloudOff, c.over, s.syncOffline)
        st.syncing -> Triple(Icons.Filled.Sync, c.accent, s.syncing)
        st.pending > 0 -> Triple(Icons.Filled.CloudQueue, c.approaching, s.syncPending(st.pending))
        // Reached only when the device is online, not syncing and has zero pending events, so
        // rejections surface only after the queue is empty.
        st.rejected > 0 -> Triple(Icons.Filled.ErrorOutline, c.over, s.syncRejected(st.rejected))
        else -> Triple(Icons.Filled.CheckCircle, c.free, s.syncAllDone)
    }
}

/** A remembered "sync now" action bound to the shared [SyncViewModel]. */
@Composable
fun rememberSyncNow(vm: SyncViewModel = koinViewModel()): () -> Unit =
    remember(vm) { { vm.onEvent(SyncEvent.SyncNow) } }

/** Sync status tile; a tap calls [onOpen]. */
@Composable
fun SyncStatusCard(
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val st = rememberSyncUiState()
    // Destructures the Triple in its fixed order of icon, accent colour, then title.
    val (icon, accent, title) = syncStatusLook(st)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(c.surface)
            .border(1.dp, c.hairline1, RoundedCornerShape(Dimens.cardRadius))
            .clickable(onClick = onOpen)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(accent.tint(16)),
            contentAlignment = Alignment.Center,
        ) {
            // While syncing, a spinner replaces the icon, so the Sync icon chosen by
            // syncStatusLook is not drawn in this box.
            if (st.syncing) {
                CircularProgressIndicator(modifier = Modifier.size(19.dp), color = accent, strokeWidth = 2.dp)
            } else {
                Icon(icon, contentDescription = null, modifier = Modifier.size(21.dp), tint = accent)
            }
        }
        // The weight lets this column take the row's leftover width, which keeps the dot and
        // chevron at the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = AppTheme.type.bodyStrong, color = c.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A lastSyncAt of zero or less means no sync has happened. For example, 0 shows
            // syncNever, while a positive epoch-millisecond value shows syncLast followed by the
            // formatted stamp.
            val last = if (st.lastSyncAt > 0) "${s.syncLast} · ${fmtSyncStamp(st.lastSyncAt)}" else s.syncNever
            Text(last, style = AppTheme.type.caption, color = c.text2, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Connectivity dot.
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(if (st.online) c.free else c.over),
        )
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.muted)
    }
}

/**
 * A slim strip shown while events are unsynced; a tap calls [onOpen].
 * Hidden once nothing is pending.
 */
@Composable
fun SyncBanner(
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val st = rememberSyncUiState()
    // The early return happens before any layout, so the banner takes no space when nothing is
    // pending. The comparison is with 0L because pending is a Long.
    if (st.pending == 0L) return
    val (accent, text) = when {
        // When offline, both facts are joined. For example, offline with 5 pending reads as the
        // offline label, a middle dot, then the pending text for 5.
        !st.online && st.pending > 0 -> c.over to "${s.syncOffline} · ${s.syncPending(st.pending)}"
        !st.online -> c.over to s.syncOffline
        // Reached only when online; it shows the generic syncing label with the regular accent
        // colour.
        st.syncing -> c.accent to s.syncing
        else -> c.approaching to s.syncPending(st.pending)
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(accent.tint(10))
            .border(1.dp, accent.tint(28), RoundedCornerShape(Dimens.cardRadius))
            .clickable(onClick = onOpen)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Unlike the card, the banner's fallback icon set has no Sync icon, because syncing is
        // always drawn as a spinner here.
        if (st.syncing) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = accent, strokeWidth = 2.dp)
        } else {
            // Only connectivity decides the icon, so an online, idle banner shows the queue cloud.
            val icon = when {
                !st.online -> Icons.Filled.CloudOff
                else -> Icons.Filled.CloudQueue
            }
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
        }
        Text(
            text,
            style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
            color = accent,
            modifier = Modifier.weight(1f),
        )
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
    }
}

/** "dd-MM HH:mm" in the device zone. */
private fun fmtSyncStamp(ms: Long): String {
    // The epoch milliseconds are read as an instant and converted using the device's current
    // default time zone, so the same stamp can read differently after a zone change.
    val dt = Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault())
    // Left-pads to two digits, so 7 becomes "07" and 12 stays "12".
    fun p(n: Int) = n.toString().padStart(2, '0')
    // No year is included. For example, 5 March at 09:07 local time becomes "05-03 09:07".
    return "${p(dt.dayOfMonth)}-${p(dt.monthNumber)} ${p(dt.hour)}:${p(dt.minute)}"
}
