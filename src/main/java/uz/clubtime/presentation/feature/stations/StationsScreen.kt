/*
 * Shows the stations tab. It reads the view model's state, groups stations by type and draws a
 * header with the busy and free counts and the view toggle, then either an empty state or a lazy
 * list. In the list, groups can be collapsed, and stations appear as tile rows, paired wide rows
 * or single items depending on the view mode and the width. The `collapsed` map is shared by the
 * group headers, which write it, and the list builder, which reads it. Block dialogs and action
 * sheets are composed after the main column, so they are always present.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PauseCircleOutline
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.Instant
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.rememberNow
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.EntertainerCard
import uz.clubtime.presentation.components.surfaceTierOf

/**
 * Stations tab: a header with the busy/free count, the view toggle, station-type settings and
 * add; stations grouped by type (tiles or list); the action sheets; shift and subscription blocks.
 */
@Composable
fun StationsScreen(
    onStationClick: (String) -> Unit,
    onDashboard: () -> Unit,
    onSettings: () -> Unit,
    onStationTypes: () -> Unit,
    onNewStationType: () -> Unit,
    onReservations: () -> Unit,
) {
    val vm: StationsViewModel = koinViewModel()
    val strings = LocalStrings.current
    val c = AppTheme.colors
    // The `State` object itself is passed down, so that lazy items read `state.value` inside their
    // own content. `s` is only this composition's snapshot.
    val state = vm.state.collectAsStateWithLifecycle()
    val s = state.value
    val now = rememberNow(30_000L)
    CollectMessages(vm.events)
    // `remember` keys on the station and type lists, so `groupStations` runs again only when
    // either list changes.
    val groups = remember(s.stations, s.types) { groupStations(s.stations, s.types) }
    // Keyed by group prefix. A missing entry or `false` means open. `remember` keeps the map
    // across recompositions but not after the screen leaves composition.
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }
    val tiles = s.viewMode == ViewMode.TILES
    Column(Modifier.fillMaxSize().background(c.bg)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Dimens.screenHPadding, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(strings.navStations, color = c.text, style = AppTheme.type.screenTitle)
                // Every station whose state is not `FREE` counts as busy. With 5 stations and 2
                // busy, the caption reads "2 busy · 3 free".
                val busy = s.stations.count { it.state != SessionState.FREE }
                Text("$busy ${strings.busy} \u00b7 ${s.stations.size - busy} ${strings.freeCount}", color = c.text2, style = AppTheme.type.caption)
            }
            // The tap flips between `TILES` and `FOKUS`. The icon and label name the mode the tap
            // switches to, not the current one.
            IconButton({ vm.onEvent(StationsEvent.SetViewMode(if (tiles) ViewMode.FOKUS else ViewMode.TILES)) }) {
                Icon(if (tiles) Icons.Filled.ViewAgenda else Icons.Filled.GridView, if (tiles) strings.viewFokus else strings.viewTiles, tint = c.text)
            }
            IconButton(onStationTypes) { Icon(Icons.Filled.Tune, strings.existingTitle, tint = c.text) }
            IconButton(onNewStationType) { Icon(Icons.Filled.Add, strings.add, tint = c.text) }
        }
        // With no groups, the empty state shows only once `stationsLoaded` is set. Otherwise this
        // branch draws nothing under the header.
        if (groups.isEmpty()) {
            // Nothing is shown before the first load, so the empty state does not flash on start.
            if (s.stationsLoaded) Column(
                Modifier.fillMaxSize().padding(Dimens.screenHPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(strings.stationsEmptyTitle, color = c.text, style = AppTheme.type.headline)
                Spacer(Modifier.height(12.dp))
                // The empty-state button uses the same callback as the header's add button.
                Button(onNewStationType) { Text(strings.addStationCta) }
            }
        } else {
            // `BoxWithConstraints` supplies `maxWidth`, which `StationsBoxContent` uses to pick
            // the column count.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                StationsBoxContent(groups, state, tiles, now, collapsed, onStationClick, vm, onReservations)
            }
        }
    }
    // These sit outside the Column, so the dialogs and sheets can open whether or not any groups
    // exist.
    StationBlockDialogs(s, vm::onEvent, onDashboard, onSettings)
    StationActionSheets(s, vm::onEvent)
}

/** Subscription and shift blocks: the first leads to the subscription, the second to the dashboard. */
@Composable
internal fun StationBlockDialogs(s: StationsState, onEvent: (StationsEvent) -> Unit, onDashboard: () -> Unit, onSettings: () -> Unit) {
    val strings = LocalStrings.current
    val c = AppTheme.colors
    // Each dialog stays up while its flag is true. Cancel, outside dismissal and the primary
    // action all send the matching dismiss event. The primary action sends it before navigating,
    // so the flag is cleared even though the screen is left.
    if (s.subBlocked) AppDialog(
        title = strings.subExpiredTitle,
        message = strings.subExpiredBody,
        actions = listOf(
            DialogAction(strings.cancel) { onEvent(StationsEvent.DismissSubBlocked) },
            DialogAction(strings.subscription, style = DialogActionStyle.PRIMARY) {
                onEvent(StationsEvent.DismissSubBlocked)
                onSettings()
            },
        ),
        onDismiss = { onEvent(StationsEvent.DismissSubBlocked) },
        icon = Icons.Filled.Lock,
        accent = c.over,
    )
    if (s.shiftBlocked) AppDialog(
        title = strings.shiftClosedTitle,
        message = strings.shiftBlockedBody,
        actions = listOf(
            DialogAction(strings.cancel) { onEvent(StationsEvent.DismissShiftBlocked) },
            DialogAction(strings.startWork, style = DialogActionStyle.PRIMARY) {
                onEvent(StationsEvent.DismissShiftBlocked)
                onDashboard()
            },
        ),
        onDismiss = { onEvent(StationsEvent.DismissShiftBlocked) },
        icon = Icons.Filled.PauseCircleOutline,
        accent = c.approaching,
    )
}

/**
 * Builds the lazy list from the groups. It reads `maxWidth` from the enclosing
 * `BoxWithConstraints` scope, and a group's rows are emitted only while that group is open.
 */
@Composable
private fun BoxWithConstraintsScope.StationsBoxContent(
    groups: List<StationGroup>,
    state: State<StationsState>,
    tiles: Boolean,
    now: State<Instant>,
    collapsed: SnapshotStateMap<String, Boolean>,
    onOpenFokus: (String) -> Unit,
    vm: StationsViewModel,
    onOpenReservations: () -> Unit,
) {
    // At 700 dp or wider, tiles use 3 columns and list mode pairs stations. At 500 dp, tiles use 2
    // columns and list mode shows one station per item.
    val wide = maxWidth >= 700.dp
    val tileCols = if (wide) 3 else 2
    LazyColumn(
        contentPadding = PaddingValues(
            start = Dimens.screenHPadding, top = 4.dp,
            end = Dimens.screenHPadding, bottom = 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(Dimens.gapL),
        modifier = Modifier.fillMaxSize(),
    ) {
        // The reservations entry is always the first item and has a fixed key.
        item(key = "reservations") { ReservationsHeader(onOpenReservations) }
        groups.forEach { group ->
            // stations that are not free
            val busyCount = group.stations.count { it.state != SessionState.FREE }
            // A group is open unless its map entry is exactly `true`.
            val open = collapsed[group.prefix] != true
            // The header keys use the prefix "h-", while row keys use "r-" or "f-", so a group's
            // header and its rows never share a key.
            item(key = "h-${group.prefix}") {
                GroupHeader(group, busyCount, open, collapsed)
            }
            val groupDesign = designForGroup(group, state.value.designs)
            // A collapsed group keeps its header item but emits no station rows; `return@forEach`
            // moves on to the next group.
            if (!open) return@forEach
            if (tiles) {
                // `chunked` splits the group into rows of `tileCols`. For example, 5 stations with
                // 2 columns give rows of 2, 2 and 1, keyed "r-prefix-0" to "r-prefix-2".
                group.stations.chunked(tileCols).forEachIndexed { idx, row ->
                    item(key = "r-${group.prefix}-$idx") {
                        // `state.value` and `now.value` are read inside the item lambda, so a
                        // change there recomposes the visible items.
                        TileRow(row, tileCols, group, onOpenFokus, vm, groupDesign, state.value, now.value)
                    }
                }
            } else if (wide) {
                // 2 stations per wide row
                group.stations.chunked(2).forEachIndexed { idx, row ->
                    item(key = "f-${group.prefix}-$idx") {
                        FullRow(row, group, onOpenFokus, vm, groupDesign, state.value, now.value)
                    }
                }
            } else {
                // Each item is keyed by station id. LazyColumn rejects a repeated key, so ids must
                // be unique across all groups, including against the header and row keys.
                items(group.stations, key = { it.id }) { station ->
                    StationItem(station, group, onOpenFokus, vm, groupDesign, state.value, now.value)
                }
            }
        }
    }
}

/**
 * A tappable card at the top of the list that opens reservations.
 */
@Composable
private fun ReservationsHeader(onOpenReservations: () -> Unit) {
    val c = AppTheme.colors
    // `clip` comes before `background` so the fill gets rounded corners. `clickable` comes before
    // `padding` so the whole card, padding included, responds to taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.cardRadius)).background(c.surface)
            .clickable(onClick = onOpenReservations).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.CalendarMonth, null, Modifier.size(20.dp), c.accent)
        Text(LocalStrings.current.reservationsTitle, color = c.text, style = AppTheme.type.bodyStrong)
    }
}

/** Group title with its busy count; a tap collapses or expands the group. */
@Composable
private fun GroupHeader(group: StationGroup, busyCount: Int, open: Boolean, collapsed: SnapshotStateMap<String, Boolean>) {
    val c = AppTheme.colors
    // Writing the current `open` value flips the state: an open group stores `true` and collapses,
    // while a collapsed one stores `false` and opens again.
    Row(
        Modifier.fillMaxWidth().clickable { collapsed[group.prefix] = open }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(group.prefix, Modifier.weight(1f), color = c.text, style = AppTheme.type.headline)
        // Shows the busy count over `group.count`, for example "2/5".
        Text("$busyCount/${group.count}", color = c.text2, style = AppTheme.type.caption)
        Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = c.text2)
    }
}

/** One row of [cols] tiles; a short last row is padded so its cards keep the same width. */
@Composable
private fun TileRow(
    row: List<Station>, cols: Int, group: StationGroup, onOpenFokus: (String) -> Unit,
    vm: StationsViewModel, groupDesign: StationDesign?, state: StationsState, now: Instant,
) {
    // `IntrinsicSize.Min` fixes the row height to its tallest card, and each card's
    // `fillMaxHeight` then makes every card in the row the same height.
    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(Dimens.gapL)) {
        row.forEach { st ->
            EntertainerCard(
                st, now, StationCardActionHandler(onOpenFokus, st, vm), Modifier.weight(1f).fillMaxHeight(),
                design = groupDesign, tier = surfaceTierOf(group.designId), reservation = state.reservations[st.id],
            )
        }
        // The spacer takes the weight of the missing tiles. With 3 columns and 1 station, it gets
        // weight 2, so the single card keeps one third of the width.
        if (row.size < cols) Spacer(Modifier.weight((cols - row.size).toFloat()))
    }
}

/**
 * Wraps `state` and `now` in `rememberUpdatedState`, then runs the content returned by
 * `StationRowContent` in this item scope.
 */
@Composable
private fun LazyItemScope.FullRow(
    row: List<Station>, group: StationGroup, onOpenFokus: (String) -> Unit,
    vm: StationsViewModel, groupDesign: StationDesign?, state: StationsState, now: Instant,
) = StationRowContent(row, group, onOpenFokus, vm, groupDesign, rememberUpdatedState(state), rememberUpdatedState(now))(this)

/**
 * Passes a one-element list, then calls the content returned by `StationItemContent` with this
 * item scope and 0.
 */
@Composable
private fun LazyItemScope.StationItem(
    station: Station, group: StationGroup, onOpenFokus: (String) -> Unit,
    vm: StationsViewModel, groupDesign: StationDesign?, state: StationsState, now: Instant,
) = StationItemContent(listOf(station), group, onOpenFokus, vm, groupDesign, rememberUpdatedState(state), rememberUpdatedState(now))(this, 0)
