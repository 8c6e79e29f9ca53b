/*
 * Draws one read-only row of the desktop stock table from a product and its resolved category. A
 * tap on the row calls onOpen, and the trailing bin calls onDelete; both actions are left to the
 * caller. When the caller stacks rows with the right isFirst and isLast flags, they read as one
 * rounded block.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.isLowStock
import uz.clubtime.presentation.components.accent
import uz.clubtime.presentation.components.iconVector
import uz.clubtime.presentation.components.tint

/**
 * One row of the stock table: name and category, cost, sell price, stock (low stock in the over
 * colour) and stock value. The outer corners round only on the first and last row of a block.
 */
@Composable
internal fun DeskStockRow(product: Product, category: BarCategory, isFirst: Boolean, isLast: Boolean, onOpen: () -> Unit, onDelete: () -> Unit) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val ac = category.accent(colors)
    // Only the first row rounds its top corners and only the last row its bottom ones. A
    // single-row block passes both flags and rounds all four.
    val top = if (isFirst) 14.dp else 0.dp
    val bottom = if (isLast) 14.dp else 0.dp
    // The 1dp bottom padding sits outside the background, leaving a thin gap between rows that
    // acts as a separator; the last row drops it. Clip comes before clickable so the press
    // highlight keeps the corners.
    Row(
        Modifier.fillMaxWidth().padding(bottom = if (isLast) 0.dp else 1.dp)
            .clip(RoundedCornerShape(top, top, bottom, bottom)).background(colors.surface)
            .clickable(onClick = onOpen).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(ac.tint(16)), contentAlignment = Alignment.Center) {
            Icon(category.iconVector, null, Modifier.size(16.dp), tint = ac)
        }
        Column(Modifier.weight(3f)) {
            Text(product.name, style = AppTheme.type.bodyStrong, color = colors.text, maxLines = 1)
            Text(category.name, style = AppTheme.type.caption, color = colors.text2, maxLines = 1)
        }
        // The four number columns share width by weight with the name column (3 : 1.2 : 1.2 : 1 :
        // 1.4), after the fixed icon box and delete button take their space.
        Text(formatMoney(product.costPrice), Modifier.weight(1.2f), style = AppTheme.type.mono, color = colors.text2, textAlign = TextAlign.End)
        Text(formatMoney(product.sellPrice), Modifier.weight(1.2f), style = AppTheme.type.mono, color = colors.text, textAlign = TextAlign.End)
        Text(
            "${product.stock} ${s.pieces}", Modifier.weight(1f), style = AppTheme.type.mono,
            color = if (product.isLowStock) colors.over else colors.text, textAlign = TextAlign.End,
        )
        // Stock value is sell price times stock, e.g. 12 000 × 5 = 60 000. This is the same
        // product the stock screen's header sums over all products.
        Text(formatMoney(product.sellPrice * product.stock), Modifier.weight(1.4f), style = AppTheme.type.mono, color = colors.text, textAlign = TextAlign.End)
        // Unlike the decorative category icon, the delete icon carries a content description,
        // s.delete.
        IconButton(onDelete) { Icon(Icons.Filled.DeleteOutline, s.delete, tint = colors.muted) }
    }
}
