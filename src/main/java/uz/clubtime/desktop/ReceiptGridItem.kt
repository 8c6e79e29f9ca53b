/*
 * Lays out a fixed list of bar receipts as a grid inside one lazy list item, and picks the column
 * count from the width it is given. The receipts are split into rows of that many cards. Each row
 * is sized to its tallest card, so all cards in a row share one height.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.datetime.TimeZone

import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.feature.reports.BarReceipt

class ReceiptGridItem(private val receipts: List<BarReceipt>, private val tz: TimeZone, private val strings: Strings) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // BoxWithConstraints exposes maxWidth, so the column count is worked out again whenever
        // the item's width changes.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // One column per 350dp of width, between one and three
            val cols = (maxWidth / 350.dp).toInt().coerceIn(1, 3)
            Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // For example, 7 receipts at 800dp wide give 2 columns, so the rows hold 2, 2, 2
                // and 1 cards; an empty list draws no rows.
                receipts.chunked(cols).forEach { rowItems ->
                    Row(
                        Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // IntrinsicSize.Min on the Row together with fillMaxHeight here stretches
                        // every card to the height of the row's tallest card, while weight(1f)
                        // splits the width evenly.
                        rowItems.forEach { r -> DeskReceiptCard(r, tz, strings, Modifier.weight(1f)  .fillMaxHeight()) }
                        // Fill a short last row so its cards keep the same width
                        repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
