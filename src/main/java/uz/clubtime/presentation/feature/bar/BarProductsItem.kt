/*
 * Builds the renderer for one product row in a lazy list of bar products. The returned lambda
 * takes an index, looks up that product and finds its category in the categories read through
 * barProductsScreenState from state. It then draws a badge in the category accent, the name and
 * category, the stock count and a chevron. Tapping anywhere on the row passes the product to
 * onOpenProduct.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.isLowStock
import uz.clubtime.presentation.components.accent
import uz.clubtime.presentation.components.iconVector
import uz.clubtime.presentation.components.tint

/**
 * The index must lie within items, or items[index] throws. Each call re-reads categories from
 * state and matches them by categoryId. If no category matches, the row uses colors.accent, the
 * Add icon and a dash in place of the category name.
 */
internal fun BarProductsItem(
    items: List<Product>,
    colors: AppColorPalette,
    onOpenProduct: (Product) -> Unit,
    state: State<*>,
    strings: Strings,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val p = items[index]
    val categories = barProductsScreenState(state).categories
    val category = categories.firstOrNull { it.id == p.categoryId }
    val ac = category?.let { it.accent(colors) } ?: colors.accent
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(colors.surface2).clickable { onOpenProduct(p) }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // The badge background is the accent passed through tint(16), and the icon inside it uses
        // the plain accent.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(ac.tint(16)),
            contentAlignment = Alignment.Center,
        ) { Icon(category?.let { it.iconVector } ?: Icons.Filled.Add, null, Modifier.size(20.dp), tint = ac) }
        // weight(1f) gives this column the leftover width so the stock text and chevron keep their
        // size, and maxLines = 1 keeps both texts to one line.
        Column(Modifier.weight(1f)) {
            Text(p.name, color = colors.text, maxLines = 1, style = AppTheme.type.bodyStrong)
            Text(category?.name ?: "—", color = colors.text2, maxLines = 1, style = AppTheme.type.caption)
        }
        // Low stock is highlighted
        Text(
            "${p.stock} ${strings.pieces}",
            color = if (p.isLowStock) colors.over else colors.text,
            style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold),
        )
        // A null content description leaves this chevron unlabeled for accessibility services.
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = colors.muted)
    }
}
