/*
 * Draws one bar-report card for a lazy list item, using the product rank and price slice stored at
 * the given index. The top line shows the product name beside the slice's total amount. Below a
 * hairline divider come label/value rows for quantity, unit sell price, per-unit cost and signed
 * profit. The palette and strings come from the constructor, so one instance serves every index of
 * the list.
 */
package uz.clubtime.presentation.feature.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney

internal class BarReportRowContent(
    private val rows: List<Pair<ProductRank, PriceSlice>>,
    private val colors: AppColorPalette,
    private val strings: Strings,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within rows, so the list's item count has to match rows.size.
        val row = rows[index]
        val (rank, slice) = row
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface)
                .border(1.dp, colors.hairline1, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(rank.name, modifier = Modifier.weight(1f), color = colors.text, maxLines = 1, style = AppTheme.type.bodyStrong)
                // The amount is capped at 140dp wide, while the one-line name takes the remaining
                // width through weight 1f.
                ShrinkToFitText(
                    text = formatMoney(slice.amount),
                    style = AppTheme.type.mono.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                    color = colors.text,
                    modifier = Modifier.widthIn(max = 140.dp),
                )
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.hairline1))
            // The per-unit cost is total cost divided by quantity, e.g. 10000 over 3 gives 3333. A
            // zero or negative quantity shows 0 and avoids dividing by zero.
            val cost = if (slice.qty > 0) slice.cost / slice.qty else 0L
            SliceInfoRow(strings.qtyLabel, "${slice.qty} ${strings.unitPiece}", colors.text)
            SliceInfoRow(strings.sellPriceLabel, formatMoney(slice.unitPrice), colors.text)
            SliceInfoRow(strings.cost, formatMoney(cost), colors.text2)
            // Zero and positive profit get an explicit "+", e.g. 500 shows as "+" plus
            // formatMoney(500). No prefix is added here for negatives.
            SliceInfoRow(strings.profit, "${if (slice.profit >= 0) "+" else ""}${formatMoney(slice.profit)}", colors.free)
        }
    }
}
