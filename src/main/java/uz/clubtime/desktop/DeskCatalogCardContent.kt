/*
 * Totals one station group for its catalog card: how many stations are busy, the recorded amounts
 * per station id, and the live bills of open sessions computed at now.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.datetime.Instant
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.feature.stations.StationGroup

/** Catalog-mapped card host for one station group. */
@Composable
fun DeskCatalogCardContent(
    g: StationGroup,
    recordedByStation: Map<String, Long>,
    compute: ComputeBillUseCase,
    now: Instant,
    m: Modifier,
) {
    // A station counts as busy when its session is non-null; free is the group count minus this.
    val band = g.stations.count { it.session != null }
    // Stations missing from the map add 0.
    val real = g.stations.sumOf { recordedByStation[it.id] ?: 0L }
    // Stations without a session add 0, so expected covers open sessions only.
    val expected = g.stations.sumOf { st ->
        st.session?.let { s -> compute(st, s, now).total } ?: 0L
    }
    DeskCatalogCard(
        type = g.type, prefix = g.prefix,
        band = band, free = g.count - band,
        real = real, expected = expected, m = m,
    )
}
