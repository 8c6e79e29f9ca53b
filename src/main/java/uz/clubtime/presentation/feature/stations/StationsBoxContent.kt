package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.SessionState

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
    // At 700dp or more, tiles use three columns and list mode pairs stations into rows. Below
    // that, tiles use two columns and list mode shows one station per item.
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
        // This fixed key keeps the reservations header first, ahead of every group.
        item(key = "reservations") { ReservationsHeader(onOpenReservations) }
        groups.forEach { group ->
            // stations that are not free
            val busyCount = group.stations.count { it.state != SessionState.FREE }
            // A group missing from the map counts as open, so new groups start expanded. Only an
            // explicit true hides its stations.
            val open = collapsed[group.prefix] != true
            item(key = "h-${group.prefix}") {
                GroupHeader(group, busyCount, open, collapsed)
            }
            val groupDesign = designForGroup(group, state.value.designs)
            // The header and busy count stay visible when collapsed. The station rows are skipped,
            // so hidden stations create no items.
            if (!open) return@forEach
            if (tiles) {
                group.stations.chunked(tileCols).forEachIndexed { idx, row ->
                    item(key = "r-${group.prefix}-$idx") {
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
                // Station ids serve as item keys and must be unique across all groups. A duplicate
                // id would break the list.
                items(group.stations, key = { it.id }) { station ->
                    StationItem(station, group, onOpenFokus, vm, groupDesign, state.value, now.value)
                }
            }
        }
    }
}
