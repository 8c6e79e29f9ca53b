package uz.clubtime.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import uz.clubtime.presentation.feature.stations.StationGroup

// Lazy list item showing a station group's header; clicking it stores the
// current open state as the group's collapsed flag.
internal class DesktopStationGroupHeaderItem(
    private val group: StationGroup,
    private val band: Int,
    private val isOpen: Boolean,
    private val collapsed: SnapshotStateMap<String, Boolean>,
) {
    /**
     * Only group.prefix keys the collapsed map, so two groups sharing a prefix share one flag.
     */
    @Composable operator fun invoke(scope: LazyItemScope) {
        // The fourth argument is group.count - band, the count past the band; band 3 of count 10
        // passes 7.
        DeskGroupHeader(group.type, group.prefix, band, group.count - band, isOpen, remember(group, isOpen) {
            { collapsed[group.prefix] = isOpen }
        })
    }
}
