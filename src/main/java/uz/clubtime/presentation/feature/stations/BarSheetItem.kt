/*
 * Renders one product row of a lazy list, looking up the product at the given index and its
 * quantity in a shared cart map keyed by product id. The pick and back actions, the add button and
 * the quantity control all write to that same map, so the row redraws from the map's snapshot
 * state. Products with zero or negative stock show an out-of-stock caption and get no cart
 * controls.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.components.categoryIcon
import uz.clubtime.presentation.components.deskListItemKeys

/**
 * Implements the composable function type (LazyItemScope, Int) -> Unit, so an instance can be
 * passed directly as item content; the index must be within the bounds of items.
 */
internal class BarSheetItem(
    private val items: List<Product>,
    private val cart: SnapshotStateMap<String, Int>,
    private val colors: AppColorPalette,
    private val state: StationsState,
    private val strings: Strings,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // A product missing from the cart counts as zero, and the callbacks below remove the key
        // rather than storing zero or less.
        val qty = cart[p.id] ?: 0
        val out = p.stock <= 0
        // Keyed on qty so the lambda captures the current count: with qty 2, a pick writes 3.
        // Out-of-stock products ignore picks.
        val onPick: () -> Unit = remember(out, p, qty) {
            { if (!out) cart[p.id] = qty + 1 }
        }
        // At qty 1 the entry is removed instead of being set to 0; at qty 0, removing an absent
        // key changes nothing.
        val onBack: () -> Unit = remember(qty, p) {
            { if (qty > 1) cart.put(p.id, qty - 1) else cart.remove(p.id) }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface2)
                .deskListItemKeys(RoundedCornerShape(14.dp), onPick, onBack)
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(colors.surface),
                contentAlignment = Alignment.Center,
            ) {
                // Linear search of the categories; if none matches, null is passed to
                // categoryIcon.
                val cat = state.barCategories.firstOrNull { it.id == p.categoryId }
                Icon(categoryIcon(cat?.icon), null, Modifier.size(20.dp),
                    if (out) colors.muted else colors.text2)
            }
            Column(Modifier.weight(1f)) {
                Text(p.name, color = if (out) colors.text2 else colors.text,
                    maxLines = 1, style = AppTheme.type.bodyStrong)
                if (out) Text(strings.outOfStock, color = colors.over,
                    style = AppTheme.type.caption)
                else Text(
                    formatMoney(p.sellPrice) + " · " + p.stock + " " + strings.pieces,
                    color = colors.text2, style = AppTheme.type.caption,
                )
            }
            // Out-of-stock rows end here, without an add button or quantity control.
            if (out) return@Row
            if (qty == 0) {
                val onAddFirst: () -> Unit = remember(p) { { cart[p.id] = 1 } }
                SquareStepButton(Icons.Filled.Add, false, onAddFirst)
            } else {
                // Any n of zero or below removes the product, so the cart only holds positive
                // quantities.
                val onQtyChange: (Int) -> Unit = remember(p) {
                    { n -> if (n > 0) cart.put(p.id, n) else cart.remove(p.id) }
                }
                BarQtyControl(qty, onQtyChange)
            }
        }
    }
}
