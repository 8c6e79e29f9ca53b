package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** BAR card: recorded bar total, quantity and open amount. */
@Composable
fun DeskBarCardContent(barRecorded: Long, barQty: Int, barOpen: Long, m: Modifier) {
    // Passes the three totals through unchanged to the catalog card.
    DeskBarCatalogCard(
        barRecorded = barRecorded,
        barQty = barQty,
        barOpen = barOpen,
        m = m,
    )
}
