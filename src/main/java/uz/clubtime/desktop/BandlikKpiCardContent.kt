/*
 * Builds the occupancy KPI card from a busy count and the station list, passing DeskKpiCard a
 * label, a ratio, a colour and a footer with the free count.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.domain.model.Station

/** BANDLIK — occupancy number (busy / total), free count underneath (free colour while busy > 0). */
@Composable
fun BandlikKpiCardContent(s: Strings, busy: Int, stations: List<Station>, colors: AppColorPalette, m: Modifier) {
    // Free count is stations.size minus busy; e.g. 3 busy of 10 stations shows "3 / 10" with
    // footer "7" followed by s.freeCount.
    DeskKpiCard(
        label = s.occupancy,
        value = "$busy / ${stations.size}",
        color = if (busy > 0) colors.free else colors.text,
        m = m,
        foot = "${stations.size - busy} ${s.freeCount}",
    )
}
