/*
 * Lays out station groups as a scrolling list in which each group gets a header item, followed by
 * its stations split into rows unless the group is marked collapsed. Column counts come from the
 * width of the BoxWithConstraints scope the caller passes in. Drawing each header and row is
 * handed off to DesktopStationGroupHeaderItem and DesktopStationsRowContent.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.math.ceil

import kotlinx.datetime.Instant

import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.SessionState
import uz.clubtime.presentation.feature.stations.StationGroup
import uz.clubtime.presentation.feature.stations.StationsState
import uz.clubtime.presentation.feature.stations.StationsViewModel
import uz.clubtime.presentation.feature.stations.designForGroup

/** LazyColumn tarkibi — BoxWithConstraints ichida chiziladi;
 *  scope parametr sifatida uzatiladi. */
internal class StationListContent(
    private val groups: List<StationGroup>,
    private val stateDelegate: State<StationsState>,
    private val tiles: Boolean,
    private val selectedId: String?,
    private val colors: AppColorPalette,
    private val nowDelegate: State<Instant>,
    private val onOpenFokus: (String) -> Unit,
    private val vm: StationsViewModel,
    private val collapsed: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Tile columns are how many 268dp slots fit, clamped to 2..8: 1100dp gives 4.1, truncated
        // to 4, and 400dp gives 1, raised to 2. Fokus columns take the larger of floor(w/390) and
        // ceil(w/640), so 700dp gives max(1, 2) = 2.
        val tileCols = (scope.maxWidth / 268.dp).toInt().coerceIn(2, 8)
        // Fokus ustunlari soni kenglikka qarab, 1..5 oralig'ida.
        val fokusCols = maxOf(
            (scope.maxWidth / 390.dp).toInt(),
            ceil(scope.maxWidth / 640.dp).toInt(),
        ).coerceIn(1, 5)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapL),
            content = remember<LazyListScope.() -> Unit>(groups, stateDelegate, tiles, tileCols, fokusCols, selectedId, colors, nowDelegate, onOpenFokus, vm) {
                {
                    groups.forEach { g ->
                        val band = g.stations.count { it.state != SessionState.FREE }
                        // A group with no entry in collapsed counts as open; only an explicit true
                        // hides its rows.
                        val isOpen = collapsed[g.prefix] != true
                        // The header gets band, the number of stations not in FREE state. The
                        // "dh-" and "dr-" prefixes keep header keys apart from row keys of the
                        // same group.
                        item(key = "dh-${g.prefix}") { DesktopStationGroupHeaderItem(g, band, isOpen, collapsed)(this) }
                        // The group's design is read once from current state and shared by all its
                        // rows.
                        val groupDesign = designForGroup(g, stateDelegate.value.designs)
                        if (isOpen) {
                            val cols = if (tiles) tileCols else fokusCols
                            // Ten stations with 4 columns give rows of 4, 4 and 2, keyed by row
                            // index 0..2.
                            g.stations.chunked(cols).forEachIndexed { idx, rowItems ->
                                item(key = "dr-${g.prefix}-$idx") {
                                    DesktopStationsRowContent(rowItems, cols, tiles, selectedId, colors, g, onOpenFokus, vm, groupDesign, stateDelegate, nowDelegate)
                                }
                            }
                        }
                    }
                }
            },
        )
    }
}
