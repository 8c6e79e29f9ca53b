/*
 * Renders one product tile for the desktop sale grid and turns taps into BarEvent calls. A tap on
 * the card sends AddToCart with the whole product, and a tap on the − box sends DecFromCart with
 * only its id. The caller supplies the current cart count, so the card keeps no state of its own
 * and redraws from whatever count and stock it is given next.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.alpha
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
import uz.clubtime.presentation.feature.bar.BarEvent

/**
 * Point-of-sale card: a click adds one to the cart while stock is left; with items in the cart it
 * shows the count and a − button. A product with no stock left is dimmed.
 */
@Composable
internal fun DeskSellCard(p: Product, category: BarCategory, count: Int, onEvent: (BarEvent) -> Unit, modifier: Modifier = Modifier) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val ac = category.accent(colors)
    val shape = RoundedCornerShape(16.dp)
    // Adding stays enabled only while stock exceeds what is already in the cart. With stock 3, a
    // count of 2 can still add but a count of 3 cannot, and stock 0 never can.
    val canAdd = p.stock > count
    // Modifier order matters here. Clip comes before background and border so both follow the
    // rounded shape. Clickable sits outside the padding so the whole card, padding included, takes
    // the tap. Alpha dims every child together.
    Column(
        modifier.clip(shape).background(colors.surface)
            .border(if (count > 0) 1.5.dp else 1.dp, if (count > 0) ac else colors.hairline1, shape)
            .clickable(enabled = canAdd) { onEvent(BarEvent.AddToCart(p)) }
            .alpha(if (p.stock > 0) 1f else 0.5f)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(ac.tint(16)), contentAlignment = Alignment.Center) {
                Icon(category.iconVector, null, Modifier.size(18.dp), tint = ac)
            }
            Text(p.name, style = AppTheme.type.bodyStrong, color = colors.text, maxLines = 2, modifier = Modifier.weight(1f))
        }
        // Takes any height the card has beyond its content, which pushes the price and the stock
        // line to the bottom.
        Spacer(Modifier.weight(1f))
        Text(formatMoney(p.sellPrice), style = AppTheme.type.cardTitle, color = colors.text)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Shows the full stock left, not stock minus the cart count. The over colour follows
            // isLowStock, separately from the zero-stock text.
            Text(
                if (p.stock > 0) "${p.stock} ${s.pieces}" else s.outOfStock,
                style = AppTheme.type.caption,
                color = if (p.isLowStock) colors.over else colors.text2,
                modifier = Modifier.weight(1f),
            )
            if (count > 0) {
                // This inner clickable takes the press itself, so tapping − does not also fire the
                // card's add.
                Box(
                    Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(colors.surface2)
                        .clickable { onEvent(BarEvent.DecFromCart(p.id)) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Remove, null, Modifier.size(14.dp), tint = colors.text) }
                // The two leading spaces are the gap between the − box and the count.
                Text("  $count", style = AppTheme.type.mono, color = ac)
            }
        }
    }
}
